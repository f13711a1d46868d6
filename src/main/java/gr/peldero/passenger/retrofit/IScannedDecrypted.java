/*
 * Callback that receives the decrypted ticket JSON, or an empty string when the request or parsing
 * failed.
 */
package gr.peldero.passenger.retrofit;

public interface IScannedDecrypted {

    void scannedDecrypted(String decryptedTicket);
}
