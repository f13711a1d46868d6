/*
 * Holds one row of train data as plain strings, filled by one of two constructors that set
 * different fields. The seven-argument constructor fills ora, treno, apo, pros, t_apo, t_ews and
 * delay and leaves stat and afixi null. The four-argument constructor fills ora, stat, delay and
 * afixi and leaves the rest null. Code reading a getter therefore depends on which constructor
 * built the object.
 */
package gr.peldero.passenger.POJOS;

public class ThePassingTrains {
    private String ora;
    private String treno;
    private String apo;
    private String pros;
    private String t_apo;
    private String t_ews;
    private String delay;
    private String stat;
    private String afixi;

   /**
    * The explicit super() call does the same as the implicit call to Object's constructor.
    */
   public ThePassingTrains(String ora, String treno, String apo, String pros, String t_apo, String t_ews, String delay){
       super();
       this.ora=ora;
       this.treno=treno;
       this.apo=apo;
       this.pros=pros;
       this.t_apo=t_apo;
       this.t_ews=t_ews;
       this.delay=delay;
   }


    /**
     * Shares only ora and delay with the other constructor. treno, apo, pros, t_apo and t_ews
     * return null unless set later.
     */
    public ThePassingTrains(String ora, String stat, String delay, String afixi) {
        this.ora=ora;
        this.stat=stat;
        this.delay=delay;
        this.afixi=afixi;
    }


    public String getAfixi() {
        return afixi;
    }

    public void setAfixi(String afixi) {
        this.afixi = afixi;
    }

    public String getStat() {
        return stat;
    }

    public void setStat(String stat) {
        this.stat = stat;
    }

    public String getOra() {
        return ora;
    }

    public void setOra(String ora) {
        this.ora = ora;
    }

    public String getT_apo() {
        return t_apo;
    }

    public void setT_apo(String t_apo) {
        this.t_apo = t_apo;
    }

    public String getT_ews() {
        return t_ews;
    }

    public void setT_ews(String t_ews) {
        this.t_ews = t_ews;
    }

    public String getTreno() {
        return treno;
    }

    public void setTreno(String treno) {
        this.treno = treno;
    }

    public String getApo() {
        return apo;
    }

    public void setApo(String apo) {
        this.apo = apo;
    }

    public String getPros() {
        return pros;
    }

    public void setPros(String pros) {
        this.pros = pros;
    }

    public String getDelay() {
        return delay;
    }

    public void setDelay(String delay) {
        this.delay = delay;
    }
}
