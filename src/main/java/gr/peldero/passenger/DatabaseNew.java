/*
 * Keeps train tickets and station nodes in a local SQLite database named "peldero", built on
 * Android's SQLiteOpenHelper, which creates or migrates the schema the first time a connection is
 * requested. Each public method opens its own connection with getWritableDatabase or
 * getReadableDatabase, runs its inserts, updates or queries, and closes the connection before it
 * returns, so no cursor or connection is shared between calls. A ticket's progress is carried in
 * the cleared and isFinalized columns: addTicket inserts rows with isFinalized 0,
 * updateReservationServerID attaches a server batch id, updateVerifiedTickets marks matching rows
 * cleared, and finalizeTickets sets isFinalized to 1 for a whole batch. Nodes are upserted by
 * their stat code in fillNodes and read back as TheNodes objects.
 */
package gr.peldero.passenger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import gr.peldero.passenger.POJOS.TheCalendarEvent;
import gr.peldero.passenger.POJOS.TheNodes;
import gr.peldero.passenger.POJOS.TheTickets;

import java.util.ArrayList;

public class DatabaseNew extends SQLiteOpenHelper{
	   /**
	    * SQLiteOpenHelper compares this number with the version stored in the database file and
	    * calls onUpgrade with the stored number when it is lower. Raising it therefore needs a
	    * matching step in onUpgrade, and CREATE_DB_4 (or its successor) must equal the result of
	    * running every upgrade step, so that fresh and upgraded installs end with the same
	    * columns.
	    */
	   private static final int DATABASE_VERSION = 4;
	   /**
	    * Layout of tickets at version 1, with no isFinalized, issuing_user or loyalty_member_id
	    * column, and with web_ticketID declared INT(15). Each later CREATE_DB string is this
	    * layout plus the changes that onUpgrade applies.
	    */
	   private static final String CREATE_DB_1 = 	   
			   					   "CREATE TABLE tickets (" +
								   "ReservationID integer primary key autoincrement, " +
								   "ReservationGUID VARCHAR(50), " +
								   "BundleGUID VARCHAR(50), " +
								   "reservation_server_id VARCHAR(50), " +
								   "web_ticketID INT(15)," +
								   "BookedOn DATETIME, " +
								   "Amount DECIMAL, " +
								   "TotalAmount DECIMAL, " +
								   "Digest VARCHAR(255), " +
								   "status VARCHAR(50), " +
								   "cleared INT(1), " +
								   "PaymentDate DATETIME, " +
								   "CallbackData TEXT, " +
								   "[Name] VARCHAR(255), " +
								   "email VARCHAR(255), " +
								   "seat VARCHAR," +
								   "dep_station VARCHAR(10), " +
								   "arr_station VARCHAR(10), " +
								   "ddro VARCHAR(10), " +
								   "depart_date VARCHAR(10), " +
								   "arrive_date VARCHAR(10), " +
								   "fromTime VARCHAR(10), " +
								   "toTime VARCHAR(10), " +
								   "train VARCHAR(10), " +
								   "IsReturnTicket INT(1), " +
								   "SN INT(15), " +
								   "IsValidated INT(1), " +
								   "paypalResponse TEXT, " +
								   "isSynced INT(1), " +
								   "map TEXT, " +
								   "binary TEXT, " +
								   "validation_code INT(50), " +
								   "ekpt INT(5), " +
								   "discount_el VARCHAR(50), " +
								   "discount_en VARCHAR(50), " +
								   "mobile INT(10), " +
								   "timestamp DATETIME DEFAULT CURRENT_TIMESTAMP" +
								   ");";
	   /**
	    * Version 2 layout: the version 1 columns plus isFinalized. It matches what a version 1
	    * table becomes after the oldVersion<2 ALTER step in onUpgrade.
	    */
	   private static final String CREATE_DB_2 = 	   
				   					   "CREATE TABLE tickets (" +
									   "ReservationID integer primary key autoincrement, " +
									   "ReservationGUID VARCHAR(50), " +
									   "BundleGUID VARCHAR(50), " +
									   "reservation_server_id VARCHAR(50), " +
									   "web_ticketID INT(15)," +
									   "BookedOn DATETIME, " +
									   "Amount DECIMAL, " +
									   "TotalAmount DECIMAL, " +
									   "Digest VARCHAR(255), " +
									   "status VARCHAR(50), " +
									   "cleared INT(1), " +
									   "PaymentDate DATETIME, " +
									   "CallbackData TEXT, " +
									   "[Name] VARCHAR(255), " +
									   "email VARCHAR(255), " +
									   "seat VARCHAR," +
									   "dep_station VARCHAR(10), " +
									   "arr_station VARCHAR(10), " +
									   "ddro VARCHAR(10), " +
									   "depart_date VARCHAR(10), " +
									   "arrive_date VARCHAR(10), " +
									   "fromTime VARCHAR(10), " +
									   "toTime VARCHAR(10), " +
									   "train VARCHAR(10), " +
									   "IsReturnTicket INT(1), " +
									   "SN INT(15), " +
									   "IsValidated INT(1), " +
									   "paypalResponse TEXT, " +
									   "isSynced INT(1), " +
									   "map TEXT, " +
									   "binary TEXT, " +
									   "validation_code INT(50), " +
									   "ekpt INT(5), " +
									   "discount_el VARCHAR(50), " +
									   "discount_en VARCHAR(50), " +
									   "mobile INT(10), " +
									   "timestamp DATETIME DEFAULT CURRENT_TIMESTAMP, " +
									   "isFinalized INT(1)" +
									   ");";
	   /**
	    * Version 3 layout: web_ticketID becomes VARCHAR(20), and issuing_user is added with the
	    * default 'WEB0'. SQLite's ALTER TABLE cannot change the declared type of an existing
	    * column, so onUpgrade reaches this layout by rebuilding the table instead of altering it.
	    */
	   private static final String CREATE_DB_3 = 	   
				   					   "CREATE TABLE tickets (" +
									   "ReservationID integer primary key autoincrement, " +
									   "ReservationGUID VARCHAR(50), " +
									   "BundleGUID VARCHAR(50), " +
									   "reservation_server_id VARCHAR(50), " +
									   "web_ticketID VARCHAR(20)," +
									   "BookedOn DATETIME, " +
									   "Amount DECIMAL, " +
									   "TotalAmount DECIMAL, " +
									   "Digest VARCHAR(255), " +
									   "status VARCHAR(50), " +
									   "cleared INT(1), " +
									   "PaymentDate DATETIME, " +
									   "CallbackData TEXT, " +
									   "[Name] VARCHAR(255), " +
									   "email VARCHAR(255), " +
									   "seat VARCHAR," +
									   "dep_station VARCHAR(10), " +
									   "arr_station VARCHAR(10), " +
									   "ddro VARCHAR(10), " +
									   "depart_date VARCHAR(10), " +
									   "arrive_date VARCHAR(10), " +
									   "fromTime VARCHAR(10), " +
									   "toTime VARCHAR(10), " +
									   "train VARCHAR(10), " +
									   "IsReturnTicket INT(1), " +
									   "SN INT(15), " +
									   "IsValidated INT(1), " +
									   "paypalResponse TEXT, " +
									   "isSynced INT(1), " +
									   "map TEXT, " +
									   "binary TEXT, " +
									   "validation_code INT(50), " +
									   "ekpt INT(5), " +
									   "discount_el VARCHAR(50), " +
									   "discount_en VARCHAR(50), " +
									   "mobile INT(10), " +
									   "timestamp DATETIME DEFAULT CURRENT_TIMESTAMP, " +
									   "isFinalized INT(1), " +
									   "issuing_user VARCHAR(20) DEFAULT  'WEB0'" +
									   ");";
	   /**
	    * Current layout, which onCreate runs on a fresh install. It is CREATE_DB_3 plus
	    * loyalty_member_id, which is exactly the column the oldVersion<4 step adds. Adding a
	    * column here without adding a matching upgrade step would leave upgraded databases without
	    * it.
	    */
	   private static final String CREATE_DB_4 = 	   
			   					   "CREATE TABLE tickets (" +
								   "ReservationID integer primary key autoincrement, " +
								   "ReservationGUID VARCHAR(50), " +
								   "BundleGUID VARCHAR(50), " +
								   "reservation_server_id VARCHAR(50), " +
								   "web_ticketID VARCHAR(20)," +
								   "BookedOn DATETIME, " +
								   "Amount DECIMAL, " +
								   "TotalAmount DECIMAL, " +
								   "Digest VARCHAR(255), " +
								   "status VARCHAR(50), " +
								   "cleared INT(1), " +
								   "PaymentDate DATETIME, " +
								   "CallbackData TEXT, " +
								   "[Name] VARCHAR(255), " +
								   "email VARCHAR(255), " +
								   "seat VARCHAR," +
								   "dep_station VARCHAR(10), " +
								   "arr_station VARCHAR(10), " +
								   "ddro VARCHAR(10), " +
								   "depart_date VARCHAR(10), " +
								   "arrive_date VARCHAR(10), " +
								   "fromTime VARCHAR(10), " +
								   "toTime VARCHAR(10), " +
								   "train VARCHAR(10), " +
								   "IsReturnTicket INT(1), " +
								   "SN INT(15), " +
								   "IsValidated INT(1), " +
								   "paypalResponse TEXT, " +
								   "isSynced INT(1), " +
								   "map TEXT, " +
								   "binary TEXT, " +
								   "validation_code INT(50), " +
								   "ekpt INT(5), " +
								   "discount_el VARCHAR(50), " +
								   "discount_en VARCHAR(50), " +
								   "mobile INT(10), " +
								   "timestamp DATETIME DEFAULT CURRENT_TIMESTAMP, " +
								   "isFinalized INT(1), " +
								   "issuing_user VARCHAR(20) DEFAULT  'WEB0', " +
								   "loyalty_member_id VARCHAR(20)" +
								   ");";
	   /**
	    * Same columns as CREATE_DB_3, but under the name temp_tickets. During the version 3
	    * rebuild it receives the copied rows and is then renamed to tickets, so its column list
	    * must stay identical to the version 3 layout.
	    */
	   private static final String CREATE_TEMP_DB_3 = 	   
				   					   "CREATE TABLE temp_tickets (" +
									   "ReservationID integer primary key autoincrement, " +
									   "ReservationGUID VARCHAR(50), " +
									   "BundleGUID VARCHAR(50), " +
									   "reservation_server_id VARCHAR(50), " +
									   "web_ticketID VARCHAR(20)," +
									   "BookedOn DATETIME, " +
									   "Amount DECIMAL, " +
									   "TotalAmount DECIMAL, " +
									   "Digest VARCHAR(255), " +
									   "status VARCHAR(50), " +
									   "cleared INT(1), " +
									   "PaymentDate DATETIME, " +
									   "CallbackData TEXT, " +
									   "[Name] VARCHAR(255), " +
									   "email VARCHAR(255), " +
									   "seat VARCHAR," +
									   "dep_station VARCHAR(10), " +
									   "arr_station VARCHAR(10), " +
									   "ddro VARCHAR(10), " +
									   "depart_date VARCHAR(10), " +
									   "arrive_date VARCHAR(10), " +
									   "fromTime VARCHAR(10), " +
									   "toTime VARCHAR(10), " +
									   "train VARCHAR(10), " +
									   "IsReturnTicket INT(1), " +
									   "SN INT(15), " +
									   "IsValidated INT(1), " +
									   "paypalResponse TEXT, " +
									   "isSynced INT(1), " +
									   "map TEXT, " +
									   "binary TEXT, " +
									   "validation_code INT(50), " +
									   "ekpt INT(5), " +
									   "discount_el VARCHAR(50), " +
									   "discount_en VARCHAR(50), " +
									   "mobile INT(10), " +
									   "timestamp DATETIME DEFAULT CURRENT_TIMESTAMP, " +
									   "isFinalized INT(1), " +
									   "issuing_user VARCHAR(20) DEFAULT  'WEB0'" +
									   ");";
	   /**
	    * Copies every version 2 column from tickets into temp_tickets, matching the two column
	    * lists by position, so both lists must keep the same order. ReservationID is copied too,
	    * so existing row ids survive the rebuild. issuing_user is not listed, so every copied row
	    * takes that column's default, 'WEB0'.
	    */
	   private static final String INSERT_INTO_TEMP =  "INSERT INTO temp_tickets(" +
														"ReservationID, " +
														"ReservationGUID, " +
														"BundleGUID, " +
														"reservation_server_id, " +
														"web_ticketID, " +
														"BookedOn, " +
														"Amount, " +
														"TotalAmount, " +
														"Digest, " +
														"status, " +
														"cleared, " +
														"PaymentDate, " +
														"CallbackData, " +
														"[Name], " +
														"email, " +
														"seat, " +
														"dep_station, " +
														"arr_station, " +
														"ddro, " +
														"depart_date, " +
														"arrive_date, " +
														"fromTime, " +
														"toTime, " +
														"train, " +
														"IsReturnTicket, " +
														"SN, " +
														"IsValidated, " +
														"paypalResponse, " +
														"isSynced, " +
														"map, " +
														"binary, " +
														"validation_code, " +
														"ekpt, " +
														"discount_el, " +
														"discount_en, " +
														"mobile, " +
														"timestamp, " +
														"isFinalized" +
														") SELECT " +
														"ReservationID, " +
														"ReservationGUID, " +
														"BundleGUID, " +
														"reservation_server_id, " +
														"web_ticketID, " +
														"BookedOn, " +
														"Amount, " +
														"TotalAmount, " +
														"Digest, " +
														"status, " +
														"cleared, " +
														"PaymentDate, " +
														"CallbackData, " +
														"[Name], " +
														"email, " +
														"seat, " +
														"dep_station, " +
														"arr_station, " +
														"ddro, " +
														"depart_date, " +
														"arrive_date, " +
														"fromTime, " +
														"toTime, " +
														"train, " +
														"IsReturnTicket, " +
														"SN, " +
														"IsValidated, " +
														"paypalResponse, " +
														"isSynced, " +
														"map, " +
														"binary, " +
														"validation_code, " +
														"ekpt, " +
														"discount_el, " +
														"discount_en, " +
														"mobile, " +
														"timestamp, " +
														"isFinalized FROM tickets;";
	   
	   
	   
	   /**
	    * Station table. stat holds the code that fillNodes matches on and that getNodeID and
	    * getAllSubNodes look up. _id is the local key that getStation and getStationFullName take
	    * as input.
	    */
	   private static final String CREATE_NODES = "CREATE TABLE nodes (" +
												  "_id INTEGER PRIMARY KEY AUTOINCREMENT, "+
												  "stat VARCHAR(8), "+
												  "label_el VARCHAR(50), "+
												  "label_en VARCHAR(50), "+
												  "lat DECIMAL, "+
												  "lon DECIMAL, "+
												  "country VARCHAR(8), "+
												  "is_active INT(2), " +
												  "typos INT(2)" +
												  ");";
	   
	    /**
	     * Nothing is opened here. The file "peldero" is created or upgraded on the first
	     * getWritableDatabase or getReadableDatabase call, so a schema error surfaces on that
	     * call, not in the constructor.
	     */
	    public DatabaseNew(Context context) {
	        super(context, "peldero", null, DATABASE_VERSION);
	    }
	 
	    /**
	     * Runs only for a database that has no stored version yet. It builds the current layout
	     * directly, without going through the upgrade steps, and creates both tables in the same
	     * call.
	     */
	    @Override
	    public void onCreate(SQLiteDatabase db) {
	        db.execSQL(CREATE_DB_4);
	        db.execSQL(CREATE_NODES);
	    }
	    
	    
	    
	    /**
	     * The steps are separate ifs rather than else-ifs, so they add up. A version 1 database
	     * runs all three in order: add isFinalized, rebuild the table for version 3, then add
	     * loyalty_member_id. A version 3 database runs only the last step. The order matters
	     * because INSERT_INTO_TEMP copies isFinalized, which must already exist when the rebuild
	     * runs.
	     */
	    @Override
	    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	        if(oldVersion<2){
	        	System.out.println("Alter table");
	        	// Rows that existed before this step get NULL in isFinalized, not 0.
	        	// getNonFinalizedBatches filters on isFinalized=0, so these rows are not listed
	        	// there.
	        	db.execSQL("ALTER table tickets ADD column isFinalized INT(1)");
	        }
	        if(oldVersion<3){
	        	// These four statements must run in this order: create the new table, copy the
	        	// rows, drop the old table, then rename the new one into place. The old tickets
	        	// table is dropped only after its rows have been copied.
	        	db.execSQL(CREATE_TEMP_DB_3);
	        	db.execSQL(INSERT_INTO_TEMP);
	        	db.execSQL("DROP TABLE tickets;");
	        	db.execSQL("ALTER TABLE temp_tickets RENAME TO tickets;");
	        }
			if(oldVersion<4){
				// Added without a default, so loyalty_member_id is NULL on existing rows.
				// updateVerifiedTickets compares against it only when the caller passes a
				// non-empty id.
				db.execSQL("ALTER table tickets ADD COLUMN loyalty_member_id VARCHAR(20)");
			}
	    }
	    
	    
	   /**
	    * Sets reservation_server_id to batchID on every row that shares the given BundleGUID, so
	    * all legs of one bundle end up in the same batch. Resetting isFinalized to 0 makes the
	    * batch appear in getNonFinalizedBatches until finalizeTickets is called with the same
	    * batchID. If no row matches, the table is left unchanged.
	    */
	   public void updateReservationServerID(String bundleID, String batchID){
		   SQLiteDatabase db = this.getWritableDatabase();
		   ContentValues val = new ContentValues();
		   System.out.println("updating database BundleGUID " + bundleID + " batch: " + batchID);
		   val.put("reservation_server_id", batchID);
		   val.put("isFinalized", 0); // the new batch is not finalized yet
		   db.update("tickets", val, "BundleGUID=?", new String[]{String.valueOf(bundleID)});
		   db.close();
	   }
	    
	    /**
	     * Writes the geoloc text into map on each row whose ReservationGUID equals ID. If no row
	     * matches, nothing changes and no error is raised.
	     */
	    void updateMaps(String ID, String geoloc){
	    	SQLiteDatabase db = this.getWritableDatabase();
	    	
	    	ContentValues values = new ContentValues();
			values.put("map", geoloc);
			
			db.update("tickets", values, "ReservationGUID=?", new String[]{String.valueOf(ID)});
			db.close();
			
	    }

	    /**
	     * Marks the tickets of a server batch as cleared and copies in the values returned for
	     * them. Rows are matched on batch id and train, plus either loyalty_member_id or Name. For
	     * example, batch "B1", an empty loyalty id, name "X" and train "T" give the clause
	     * "reservation_server_id=? AND Name = ? AND train=?" with the arguments {B1, X, T}.
	     * loyalty_member_id must not be null, because isEmpty is called on it.
	     */
	    void updateVerifiedTickets(String batch_id, String name, String loyalty_member_id, String train,
	    						   String web_ticketID, int sn, double discAmount, double origAmount,
								   int verification_code, int ekpt){
	    	SQLiteDatabase db = this.getWritableDatabase();
	    	ContentValues values = new ContentValues();
	    	values.put("cleared", 1);
			values.put("web_ticketID", web_ticketID);
			values.put("SN",sn);
			values.put("Name",name);
			// The discounted amount goes into Amount and the original amount into TotalAmount,
			// which is the pair that getTicketsForAdapter and getTickets read back.
			values.put("Amount",discAmount);
			values.put("TotalAmount",origAmount);
			values.put("validation_code",verification_code);
			values.put("ekpt",ekpt);
			// match by passenger name when no loyalty member id is given
			String[] whereArgs = {String.valueOf(batch_id),
					String.valueOf(loyalty_member_id.isEmpty() ? name : loyalty_member_id),
					String.valueOf(train)};
			// The same isEmpty test picks both the middle clause and the second element of
			// whereArgs, so the placeholders and the arguments stay in step: three placeholders
			// and three arguments either way. Every matching row gets the same SN and
			// web_ticketID.
			db.update("tickets", values, "reservation_server_id=?" + (loyalty_member_id.isEmpty() ? " AND Name = ?" : " AND loyalty_member_id = ?") + " AND train=?", whereArgs);
			db.close();
	    }

	    
	    /**
	     * Returns true when the nodes table has at least one row and false when it is empty. The
	     * rows themselves are not read.
	     */
	    public boolean areNodesFilled(){
	    	boolean isFilled = false;
	    	SQLiteDatabase db = this.getReadableDatabase();
	    	Cursor cursor = db.rawQuery("SELECT * FROM nodes", null);
	    	cursor.moveToFirst();
			if(cursor.getCount()>0) isFilled = true;
			if(cursor != null) cursor.close();
			if (db != null) db.close();			
			return isFilled;
	    }
	    
	    /**
	     * Upserts each node by stat. For each one it counts the rows with that code, updates them
	     * if any exist, and inserts a new row otherwise. All nodes go through one connection that
	     * is closed at the end. If the list holds the same stat twice, the second entry updates
	     * the row the first one inserted, so the last values win.
	     */
	    public void fillNodes(ArrayList<TheNodes> nodes_list){
	    	SQLiteDatabase db = this.getWritableDatabase();
	    	for(int i=0;i<nodes_list.size();i++){
	    		ContentValues val = new ContentValues();
	    		String stat = nodes_list.get(i).getStat();
	    		String filter = "stat=?";
	    		String[] filterArgs = {String.valueOf(nodes_list.get(i).getStat())};
	    		val.put("stat", nodes_list.get(i).getStat());
	    		val.put("label_el", nodes_list.get(i).getLabel_el());
	    		val.put("label_en", nodes_list.get(i).getLabel_en());
	    		val.put("lat", nodes_list.get(i).getLat());
	    		val.put("lon", nodes_list.get(i).getLon());
	    		val.put("country", nodes_list.get(i).getCountry());
	    		val.put("is_active", nodes_list.get(i).getIs_active());
	    		val.put("typos", nodes_list.get(i).getTypos());
	    		
	    		// The table is written as Nodes here and as nodes elsewhere. SQLite treats table
	    		// names case-insensitively, so this is the same table.
	    		Cursor c = db.rawQuery("SELECT count(*) FROM Nodes WHERE stat = ?", new String[]{String.valueOf(stat)});
	    		int count=0;
	    		if (c.moveToFirst()){
	    			count = c.getInt(0);
	    		}
	    		c.close();
	    		// The update rewrites every row that carries this stat, and _id is left unchanged,
	    		// so ids that getNodeID returned earlier stay valid.
	    		if(count>0){
	    			// database record exists for this code - update it
	    			db.update("nodes", val, filter, filterArgs);
	    		}
	    		else{	    		
	    			db.insert("nodes", null, val);
	    		}
	    		
	    	}
	    	db.close();
	    }
	    
	    /**
	     * Stores the binary text on each ticket whose SN equals serial. serial is an int, so the
	     * filter is always "SN=" followed by digits, for example "SN=42". If no row has that
	     * serial, the update changes nothing.
	     */
	    public void addBinary(String binary, int serial){
	    	SQLiteDatabase db = getWritableDatabase();
	    	ContentValues val = new ContentValues();
	    	val.put("binary", binary);
	    	String filter = "SN=" + serial;
	    	db.update("tickets", val, filter, null);
	    	db.close();
	    }
	    
	    /**
	     * Inserts a locally created ticket from every field of TheTickets. ReservationID comes
	     * from AUTOINCREMENT and timestamp from its CURRENT_TIMESTAMP default. isFinalized is
	     * always 0 here, whatever the object holds. issuing_user is not written, so the new row
	     * takes the default 'WEB0'.
	     */
	    public void addTicket(TheTickets ticket) {
	        SQLiteDatabase db = this.getWritableDatabase();	 
	        ContentValues values = new ContentValues();
	        
	        values.put("ReservationGUID", ticket.getReservationGUID()); 
	        values.put("BundleGUID", ticket.getBundleGUID());
	        values.put("reservation_server_id", ticket.getReservation_server_id());
	        values.put("web_ticketID", ticket.getWebTicketID());
	        values.put("BookedOn", ticket.getBookedOn());
	        values.put("Amount", ticket.getAmount());
	        values.put("TotalAmount", ticket.getTotalAmount());
	        values.put("Digest", ticket.getDigest());
	        values.put("status", ticket.getStatus());
	        values.put("cleared", ticket.getCleared());
	        values.put("PaymentDate", ticket.getPaymentDate());
	        values.put("CallbackData", ticket.getCallbackData());
	        values.put("Name", ticket.getName());
	        values.put("loyalty_member_id", ticket.getLoyaltyMemberId());
	        values.put("email", ticket.getMail());
	        values.put("seat", ticket.getSeat());
	        values.put("dep_station", ticket.getDepStation());
	        values.put("arr_station", ticket.getArrStation());
	        values.put("ddro", ticket.getDdro());
	        values.put("depart_date", ticket.getDepartDate());
	        values.put("arrive_date", ticket.getArriveDate());
	        values.put("fromTime", ticket.getDepTime());
	        values.put("toTime", ticket.getArrTime());
	        values.put("train", ticket.getTrain());
	        values.put("IsReturnTicket", ticket.getIsReturn());
	        values.put("SN", ticket.getSn());
	        values.put("IsValidated", ticket.getIsValidated());
	        values.put("paypalResponse", ticket.getPaypalResponse());
	        values.put("isSynced", ticket.getIsSynced());
	        values.put("map", ticket.getMap());
	        values.put("binary",ticket.getBinary());
	        values.put("validation_code",ticket.getValidation_code());
	        values.put("ekpt",ticket.getEkpt());
	        values.put("discount_el",ticket.getEkpt_label_el());
	        values.put("discount_en",ticket.getEkpt_label_en());
	        values.put("mobile",ticket.getMobile());
	        values.put("isFinalized", 0);
	        
	        db.insert("tickets", null, values);
	        db.close(); // Closing database connection
	    }
	    
	    /*
	     * Insert a downloaded ticket into the database
	     */
	    public void downloadTicket(TheTickets ticket){
	    	// Inserts a ticket fetched from the server with cleared=1 and isFinalized=1. It
	    	// therefore counts in getTicketsNumber and appears in getTicketsForAdapter at once,
	    	// and never appears in getNonFinalizedBatches. issuing_user is taken from the ticket
	    	// instead of the column default. discount_en is not written here and stays NULL. No
	    	// check is made for an existing row with the same SN; isTicketDownloaded is the lookup
	    	// for that.
	    	SQLiteDatabase db = this.getWritableDatabase();
	    	ContentValues values = new ContentValues();
	    	values.put("reservation_server_id", ticket.getReservation_server_id());
	    	values.put("web_ticketID", ticket.getWebTicketID());
	    	values.put("issuing_user", ticket.getIssuingUser());
	    	values.put("Amount", ticket.getAmount());
	    	values.put("cleared", 1);
	    	values.put("Name",ticket.getName());
	    	values.put("seat",ticket.getSeat());
	    	values.put("dep_station",ticket.getDepStation());
	    	values.put("arr_station",ticket.getArrStation());
	    	values.put("ddro",ticket.getDdro());
	    	values.put("depart_date",ticket.getDepartDate());
	    	values.put("arrive_date",ticket.getArriveDate());
	    	values.put("fromTime",ticket.getDepTime());
	    	values.put("toTime",ticket.getArrTime());
	    	values.put("train",ticket.getTrain());
	    	values.put("IsReturnTicket",ticket.getIsReturn());
	    	values.put("SN", ticket.getSn());
	    	values.put("binary", ticket.getBinary());
	    	values.put("validation_code",ticket.getValidation_code());
	    	values.put("ekpt",ticket.getEkpt());
	    	values.put("discount_el",ticket.getEkpt_label_el());
	    	values.put("isFinalized",1);
	    	db.insert("tickets",null,values);
	    	db.close();
	    }

	    /**
	     * Same insert as downloadTicket, also cleared=1 and isFinalized=1, except that discount_en
	     * is written as well, so both discount labels are stored.
	     */
	    public void downloadScannedTicket(TheTickets ticket){
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("reservation_server_id", ticket.getReservation_server_id());
			values.put("web_ticketID", ticket.getWebTicketID());
			values.put("issuing_user", ticket.getIssuingUser());
			values.put("Amount", ticket.getAmount());
			values.put("cleared", 1);
			values.put("Name",ticket.getName());
			values.put("seat",ticket.getSeat());
			values.put("dep_station",ticket.getDepStation());
			values.put("arr_station",ticket.getArrStation());
			values.put("ddro",ticket.getDdro());
			values.put("depart_date",ticket.getDepartDate());
			values.put("arrive_date",ticket.getArriveDate());
			values.put("fromTime",ticket.getDepTime());
			values.put("toTime",ticket.getArrTime());
			values.put("train",ticket.getTrain());
			values.put("IsReturnTicket",ticket.getIsReturn());
			values.put("SN", ticket.getSn());
			values.put("binary", ticket.getBinary());
			values.put("validation_code",ticket.getValidation_code());
			values.put("ekpt",ticket.getEkpt());
			values.put("discount_el",ticket.getEkpt_label_el());
			values.put("discount_en",ticket.getEkpt_label_en());
			values.put("isFinalized",1);
			db.insert("tickets",null,values);
			db.close();
		}

	    /*
	     * Check if a ticket has been already downloaded
	     */
	    public boolean isTicketDownloaded(int SN){
	    	// Returns true when at least one row has this SN, so duplicate serials still give
	    	// true. SN is an int, so the concatenated query is always "SN=" followed by digits.
	    	SQLiteDatabase db = this.getWritableDatabase();
	    	boolean exists = false;
	    	Cursor cursor = db.rawQuery("SELECT * FROM tickets WHERE SN=" + SN, null);
	    	System.out.println("exists: " + cursor.getCount() + " " + (cursor.getCount()>0) + " serial: " + SN);
	    	if(cursor.getCount()>0) exists=true;
	    	
			cursor.close();
			db.close();
			return exists;
	    }

		/*
	    * Check if a ticket has been already downloaded
	    */
		public boolean isTicketDownloaded(String sender_id, int SN){
			// Returns true only when some row with this SN has issuing_user equal to sender_id. A
			// ticket with the same serial from a different issuer gives false. Rows inserted by
			// addTicket carry the default 'WEB0' as issuing_user.
			SQLiteDatabase db = this.getWritableDatabase();
			String[] tableColumns={"issuing_user"};
			boolean result = false;

			Cursor c = db.query (false, "tickets", tableColumns, "SN = ? ", new String[] {String.valueOf(SN)}, null, null, " SN ASC", null);

			// On an empty result, moveToFirst fails and isAfterLast is true, so the loop does not
			// run and false is returned. The loop stops at the first issuer that matches.
			c.moveToFirst();
			while(!c.isAfterLast()) {
				String issuing_user = c.getString(c.getColumnIndex("issuing_user"));
				if(issuing_user.equals(sender_id)){
					result = true;
					break;
				}
				c.moveToNext();
			}
			c.close();
			db.close();
			return result;
		}
	    
	    /*
	     * Check if a ticket has a binary file saved under the database 
	     */
	    public boolean TicketHasBinary(int SN){
	    	// The starting value is always overwritten below. The result is true only if a row
	    	// with this SN has binary that is neither NULL nor the empty string, the same
	    	// condition addBinary fills in.
	    	boolean result=true;
	    	SQLiteDatabase db = this.getWritableDatabase();
	    	Cursor cursor = db.rawQuery("SELECT binary FROM tickets WHERE (binary IS NOT NULL AND binary!='') AND SN=" + SN,null);
	    	System.out.println("exists: " + cursor.getCount() + " " + (cursor.getCount()>0) + " serial: " + SN);
	    	if(cursor.getCount()>0) result=true;
	    	else result=false;
			cursor.close();
			db.close();
			return result;
	    }
	    
	    /**
	     * Counts rows with cleared=1, the same set that getTicketsForAdapter lists, so the count
	     * matches the size of that list.
	     */
	    public int getTicketsNumber(){
	    	int ticketsNum;
	    	SQLiteDatabase db = this.getWritableDatabase();
	    	Cursor cursor = db.rawQuery("SELECT * FROM tickets WHERE cleared=1",null);
	    	System.out.println("Number of tickets: " + cursor.getCount());
	    	ticketsNum = cursor.getCount();
	    	cursor.close();
	    	db.close();
	    	return ticketsNum;
	    }
	    
	    /**
	     * Returns nodes of every is_active value, sorted by label_el. upper() makes the sort
	     * ignore letter case, so "abc" and "ABC" are ordered together. An empty table gives an
	     * empty list.
	     */
	    public ArrayList<TheNodes> getActiveNodes(){
	    	ArrayList<TheNodes> nodes_list = new ArrayList<TheNodes>();
	    	SQLiteDatabase db = this.getReadableDatabase();
	    	Cursor cursor = db.rawQuery("SELECT * FROM nodes ORDER BY upper(label_el)",null);
	    	cursor.moveToFirst();
	    	while(!cursor.isAfterLast()) {
	    		nodes_list.add(new TheNodes(cursor.getString(cursor.getColumnIndex("stat")),
	    									cursor.getString(cursor.getColumnIndex("label_el")),
	    									cursor.getString(cursor.getColumnIndex("label_en")),
	    									cursor.getDouble(cursor.getColumnIndex("lat")),
	    									cursor.getDouble(cursor.getColumnIndex("lon")),
	    									cursor.getString(cursor.getColumnIndex("country")),	    					  
	    									cursor.getInt(cursor.getColumnIndex("is_active")),
	    									cursor.getInt(cursor.getColumnIndex("typos"))));
	    		cursor.moveToNext();
	    		}
	    	cursor.close();
	    	db.close();
	    	return nodes_list;
	    }
	    
	    /**
	     * Returns every node with no WHERE and no ORDER BY, so the list follows whatever row order
	     * SQLite returns.
	     */
	    public ArrayList<TheNodes> getAllNodes(){
	    	ArrayList<TheNodes> nodes_list = new ArrayList<TheNodes>();
	    	SQLiteDatabase db = this.getReadableDatabase();
	    	Cursor cursor = db.rawQuery("SELECT * FROM nodes",null);
	    	cursor.moveToFirst();
	    	while(!cursor.isAfterLast()) {
	    		nodes_list.add(new TheNodes(cursor.getString(cursor.getColumnIndex("stat")),
												cursor.getString(cursor.getColumnIndex("label_el")),
												cursor.getString(cursor.getColumnIndex("label_en")),
												cursor.getDouble(cursor.getColumnIndex("lat")),
												cursor.getDouble(cursor.getColumnIndex("lon")),
												cursor.getString(cursor.getColumnIndex("country")),	    					  
												cursor.getInt(cursor.getColumnIndex("is_active")),
												cursor.getInt(cursor.getColumnIndex("typos"))));
				cursor.moveToNext();
				}
	    	cursor.close();
	    	db.close();
	    	return nodes_list;
	    }
	    
	    /**
	     * Only nodes with is_active greater than 0. Rows where is_active is NULL fail the
	     * comparison and are left out.
	     */
	    public ArrayList<TheNodes> getAllActiveNodes(){
	    	ArrayList<TheNodes> nodes_list = new ArrayList<TheNodes>();
	    	SQLiteDatabase db = this.getReadableDatabase();
	    	Cursor cursor = db.rawQuery("SELECT * FROM nodes WHERE is_active>0",null);
	    	cursor.moveToFirst();
	    	while(!cursor.isAfterLast()) {
	    		nodes_list.add(new TheNodes(cursor.getString(cursor.getColumnIndex("stat")),
												cursor.getString(cursor.getColumnIndex("label_el")),
												cursor.getString(cursor.getColumnIndex("label_en")),
												cursor.getDouble(cursor.getColumnIndex("lat")),
												cursor.getDouble(cursor.getColumnIndex("lon")),
												cursor.getString(cursor.getColumnIndex("country")),	    					  
												cursor.getInt(cursor.getColumnIndex("is_active")),
												cursor.getInt(cursor.getColumnIndex("typos"))));
				cursor.moveToNext();
				}
	    	cursor.close();
	    	db.close();
	    	return nodes_list;
	    }
	    
	    /**
	     * Runs one query per code in stats on a single connection and appends the results in the
	     * order of stats. A code with no row adds nothing, a repeated code adds its rows again,
	     * and an empty stats list returns an empty list.
	     */
	    public ArrayList<TheNodes> getAllSubNodes(ArrayList<String> stats){
	    	ArrayList<TheNodes> sub_nodes_list = new ArrayList<TheNodes>();
	    	SQLiteDatabase db = this.getReadableDatabase();
	    	for(String stat:stats){
	    		Cursor cursor = db.query (false, "nodes", new String[]{
	 	    			   							"stat",
	 	    			   							"label_el",
	 	    			   							"label_en",
	 	    			   							"lat",
	 	    			   							"lon",
	 	    			   							"country",
	 	    			   							"is_active",
	 	    			   							"typos"}, "stat = ?", new String[] {stat},
	 	    			   				 null, null, null, null);
		    		// Several rows can share a stat, and each one becomes its own TheNodes entry.
		    		// The cursor is closed before the next code is queried.
		    		cursor.moveToFirst();
					while(!cursor.isAfterLast()) {
						sub_nodes_list.add(new TheNodes(cursor.getString(cursor.getColumnIndex("stat")),
													   cursor.getString(cursor.getColumnIndex("label_el")),
													   cursor.getString(cursor.getColumnIndex("label_en")),
													   cursor.getDouble(cursor.getColumnIndex("lat")),
													   cursor.getDouble(cursor.getColumnIndex("lon")),
													   cursor.getString(cursor.getColumnIndex("country")),	    					  
													   cursor.getInt(cursor.getColumnIndex("is_active")),
													   cursor.getInt(cursor.getColumnIndex("typos"))));
		    		cursor.moveToNext();
					}
					cursor.close();
	    		}
	    	db.close();
	    	return sub_nodes_list;
	    }
	    
	    /**
	     * lan is used as a column name, so it must name a column of nodes, such as "label_el" or
	     * "label_en". For id 7 and "label_en" the query is "SELECT label_en FROM nodes WHERE
	     * _id=7". Returns "" when no row has that _id.
	     */
	    public String getStationFullName(int id, String lan){
	    	String node="";
	    	SQLiteDatabase db = this.getReadableDatabase();
	    	Cursor cursor = db.rawQuery("SELECT " + lan +" FROM nodes WHERE _id=" + id,null);
	    	cursor.moveToFirst();
	    	while(!cursor.isAfterLast()) {
	    		node = cursor.getString(cursor.getColumnIndex(lan));
	    		cursor.moveToNext();
	    		}
	    	cursor.close();
	    	db.close();
	    	return node;
	    }
	    
	    /**
	     * Returns the stat code for the row with this _id, or "" when no such row exists. _id is
	     * unique, so the loop reads at most one row.
	     */
	    public String getStation(int id){
	    	String node="";
	    	SQLiteDatabase db = this.getReadableDatabase();
	    	Cursor cursor = db.rawQuery("SELECT stat FROM nodes WHERE _id=" + id,null);
	    	cursor.moveToFirst();
	    	while(!cursor.isAfterLast()) {
	    		node = cursor.getString(cursor.getColumnIndex("stat"));
	    		cursor.moveToNext();
	    		}
	    	cursor.close();
	    	db.close();
	    	return node;
	    }
	    
	    /**
	     * Returns the _id of the row with this stat, or 0 when none exists. Rows inserted by
	     * fillNodes get AUTOINCREMENT ids starting at 1, so 0 never equals one of their ids. If
	     * several rows share the stat, the last one read wins.
	     */
	    public int getNodeID(String node){
	    	int id=0;
	    	SQLiteDatabase db = this.getReadableDatabase();
	    	Cursor cursor = db.rawQuery("SELECT _id FROM nodes WHERE stat=?", new String[]{String.valueOf(node)});
	    	cursor.moveToFirst();
	    	while(!cursor.isAfterLast()) {
	    		id = cursor.getInt(cursor.getColumnIndex("_id"));
	    		cursor.moveToNext();
	    		}
	    	cursor.close();
	    	db.close();
	    	return id;
	    }
	    
	    /**
	     * Builds a full TheTickets from the row with this serial and returns null when none
	     * exists. If several rows share the SN, each is read in turn and the last one is returned.
	     * The final constructor argument is always the empty string.
	     */
	    public TheTickets getTicketForSerial(int serial){
	    	TheTickets ticket=null;
	    	SQLiteDatabase db = this.getReadableDatabase();
	    	Cursor cursor = db.rawQuery("SELECT * FROM tickets WHERE SN=" + serial,null);
	    	cursor.moveToFirst();
	    	while(cursor.isAfterLast()==false){
				ticket = new TheTickets(
								 cursor.getString(cursor.getColumnIndex("Name")), 
								 cursor.getString(cursor.getColumnIndex("ddro")), 
								 cursor.getString(cursor.getColumnIndex("depart_date")), 
							     cursor.getString(cursor.getColumnIndex("arrive_date")),
							     cursor.getString(cursor.getColumnIndex("dep_station")),
							     cursor.getString(cursor.getColumnIndex("arr_station")),
							     cursor.getString(cursor.getColumnIndex("fromTime")),
							     cursor.getString(cursor.getColumnIndex("toTime")),
							     cursor.getString(cursor.getColumnIndex("seat")),
							     cursor.getString(cursor.getColumnIndex("train")),
							     cursor.getInt(cursor.getColumnIndex("IsReturnTicket")),
							     cursor.getString(cursor.getColumnIndex("email")),
							     cursor.getInt(cursor.getColumnIndex("ekpt")),
							     cursor.getString(cursor.getColumnIndex("discount_el")),
							     cursor.getString(cursor.getColumnIndex("discount_en")),
							     cursor.getString(cursor.getColumnIndex("mobile")),
							     cursor.getString(cursor.getColumnIndex("ReservationGUID")),
							     cursor.getString(cursor.getColumnIndex("BundleGUID")),
							     cursor.getString(cursor.getColumnIndex("reservation_server_id")),
							     cursor.getString(cursor.getColumnIndex("web_ticketID")),
								 cursor.getString(cursor.getColumnIndex("issuing_user")),
							     cursor.getString(cursor.getColumnIndex("BookedOn")),
							     cursor.getDouble(cursor.getColumnIndex("Amount")),
							     cursor.getDouble(cursor.getColumnIndex("TotalAmount")),
							     cursor.getInt(cursor.getColumnIndex("cleared")),
							     cursor.getString(cursor.getColumnIndex("PaymentDate")),
							     cursor.getInt(cursor.getColumnIndex("SN")),
							     cursor.getInt(cursor.getColumnIndex("IsValidated")),
							     cursor.getString(cursor.getColumnIndex("paypalResponse")),
							     cursor.getString(cursor.getColumnIndex("map")),
							     cursor.getString(cursor.getColumnIndex("binary")),
							     cursor.getInt(cursor.getColumnIndex("validation_code")),
							     "");
				cursor.moveToNext();
	    	}
	    	cursor.close();
	    	db.close();
	    	return ticket;
	    }
	    
	    /**
	     * Lists cleared tickets with the short TheTickets constructor, which takes only the fields
	     * it is given. depart_date and fromTime are text columns, so the order is string order.
	     * That matches date order only when the values share one fixed-width format.
	     */
	    public ArrayList<TheTickets> getTicketsForAdapter(){
	    	ArrayList<TheTickets> tickets_list = new ArrayList<TheTickets>();
	    	SQLiteDatabase db = this.getReadableDatabase();
	    	Cursor cursor = db.rawQuery("SELECT * FROM tickets WHERE cleared=1 ORDER BY depart_date ASC, fromTime ASC",null);
	    	cursor.moveToFirst();
	    	while(!cursor.isAfterLast()) {
				tickets_list.add(new TheTickets(
									cursor.getInt(cursor.getColumnIndex("SN")),
									cursor.getString(cursor.getColumnIndex("issuing_user")),
									cursor.getString(cursor.getColumnIndex("Name")), 
									cursor.getString(cursor.getColumnIndex("ddro")), 
									cursor.getString(cursor.getColumnIndex("depart_date")), 
								    cursor.getString(cursor.getColumnIndex("arrive_date")),
								    cursor.getString(cursor.getColumnIndex("dep_station")),
								    cursor.getString(cursor.getColumnIndex("arr_station")),
								    cursor.getString(cursor.getColumnIndex("web_ticketID")),
								    cursor.getString(cursor.getColumnIndex("train")),
								    cursor.getString(cursor.getColumnIndex("fromTime")),
								    cursor.getString(cursor.getColumnIndex("toTime")),
								    cursor.getDouble(cursor.getColumnIndex("Amount"))
								    )
						);
	    		cursor.moveToNext();
	    		}
	    	cursor.close();
	    	db.close();
	    	return tickets_list;
	    }
	    
	    /**
	     * Returns the distinct cleared legs of one web_ticketID. Because distinct is true, legs
	     * that are identical in all five selected columns collapse into one. The dates are parsed
	     * as ints, and times in "HH:MM" form become doubles by turning the colon into a dot:
	     * "09:45" gives 9.45. A non-numeric date or time throws NumberFormatException.
	     */
	    public ArrayList<TheCalendarEvent> getTicketLegs(String web_ticketID){
	    	ArrayList<TheCalendarEvent> legs_list = new ArrayList<TheCalendarEvent>();
	    	SQLiteDatabase db = this.getReadableDatabase();
	    	String[] tableColumns={"depart_date", "arrive_date", "dep_station", "fromTime", "toTime"};
			Cursor cursor = db.query (true, "tickets", tableColumns, "web_ticketID = ? AND cleared = ?", new String[] {web_ticketID,String.valueOf(1)}, null, null, " depart_date ASC, fromTime ASC", null);
			cursor.moveToFirst();
	    	while(!cursor.isAfterLast()) {
	    		legs_list.add(new TheCalendarEvent(
					Integer.parseInt(cursor.getString(cursor.getColumnIndex("depart_date"))),
					Integer.parseInt(cursor.getString(cursor.getColumnIndex("arrive_date"))),
					cursor.getString(cursor.getColumnIndex("dep_station")),
					Double.parseDouble(cursor.getString(cursor.getColumnIndex("fromTime")).replace(":",".")),
					Double.parseDouble(cursor.getString(cursor.getColumnIndex("toTime")).replace(":","."))
	    		));
	    		cursor.moveToNext();
	    		}
	    	cursor.close();
	    	db.close();
	    	return legs_list;
	    }

	    /**
	     * Same leg lookup as the single-ticket version, but keyed by a list of SN values, with one
	     * placeholder per serial.
	     */
	    public ArrayList<TheCalendarEvent> getTicketLegs(ArrayList<String> serials){
	    	ArrayList<TheCalendarEvent> legs_list = new ArrayList<TheCalendarEvent>();
	    	SQLiteDatabase db = this.getReadableDatabase();
	    	int len = serials.size();
	    	// The return comes before the clause is built. With no serials, the builder would hold
	    	// only "(" and the four-character delete below would fail.
	    	if (len == 0) return legs_list; // no tickets yet: no legs
	    	StringBuilder where_clause = new StringBuilder();
	    	where_clause.append("(");
	    	// One slot per serial plus a final slot for the cleared argument, which is placed
	    	// after the loop so that it lines up with the last placeholder.
	    	String[] serial_arr = new String[len+1];
	    	for(int i=0;i<len;i++){
				where_clause.append("SN = ? OR ");
				serial_arr[i]=serials.get(i);
			}
			//add the value for clearance parameter
			serial_arr[len]=String.valueOf(1);
			// Removes the trailing " OR ", which is four characters. For serials {"5","8"} the
			// text "(SN = ? OR SN = ? OR " becomes "(SN = ? OR SN = ?", then "(SN = ? OR SN = ?)
			// AND cleared = ?" with the arguments {"5","8","1"}. The parentheses make AND apply to
			// the whole OR group.
			where_clause.delete(where_clause.length()-4, where_clause.length());
			where_clause.append(") AND cleared = ?");
	    	String[] tableColumns={"depart_date", "arrive_date", "dep_station", "fromTime", "toTime"};
	    	Cursor cursor = db.query (true, "tickets", tableColumns, where_clause.toString(), serial_arr, null, null, " depart_date ASC, fromTime ASC", null);
			cursor.moveToFirst();
	    	while(!cursor.isAfterLast()) {
	    		legs_list.add(new TheCalendarEvent(
					Integer.parseInt(cursor.getString(cursor.getColumnIndex("depart_date"))),
					Integer.parseInt(cursor.getString(cursor.getColumnIndex("arrive_date"))),
					cursor.getString(cursor.getColumnIndex("dep_station")),
					Double.parseDouble(cursor.getString(cursor.getColumnIndex("fromTime")).replace(":",".")),
					Double.parseDouble(cursor.getString(cursor.getColumnIndex("toTime")).replace(":","."))
	    		));
	    		cursor.moveToNext();
	    		}
	    	cursor.close();
	    	db.close();
	    	return legs_list;
	    }
	    
	    public ArrayList<TheTickets> getTickets(){
	    	ArrayList<TheTickets> tickets_list = new ArrayList<TheTickets>();
	    	SQLiteDatabase db = this.getReadableDatabase();
	    	// Keeps rows whose ddro is today or later. SQLite computes today as yyyyMMdd text from
	    	// 'now', which is UTC. ddro is VARCHAR, so this is a text comparison, which matches
	    	// date order only for eight-digit values in the same format. Newest rows come first,
	    	// ordered by timestamp.
	    	Cursor cursor = db.rawQuery("SELECT * FROM tickets WHERE ddro >= " + "(SELECT strftime('%Y%m%d','now'))" + " ORDER BY timestamp DESC",null);
	    	cursor.moveToFirst();
	    	System.out.println("get tickets " + cursor.getCount());
	    	while(!cursor.isAfterLast()) {
				tickets_list.add(new TheTickets(cursor.getString(cursor.getColumnIndex("Name")), 
												cursor.getString(cursor.getColumnIndex("ddro")), 
											    cursor.getString(cursor.getColumnIndex("depart_date")), 
											    cursor.getString(cursor.getColumnIndex("arrive_date")),
											    cursor.getString(cursor.getColumnIndex("dep_station")),
											    cursor.getString(cursor.getColumnIndex("arr_station")),
											    cursor.getString(cursor.getColumnIndex("fromTime")),
											    cursor.getString(cursor.getColumnIndex("toTime")),
											    cursor.getString(cursor.getColumnIndex("seat")),
											    cursor.getString(cursor.getColumnIndex("train")),
											    cursor.getInt(cursor.getColumnIndex("IsReturnTicket")),
											    cursor.getString(cursor.getColumnIndex("email")),
											    cursor.getInt(cursor.getColumnIndex("ekpt")),
											    cursor.getString(cursor.getColumnIndex("discount_el")),
											    cursor.getString(cursor.getColumnIndex("discount_en")),
											    cursor.getString(cursor.getColumnIndex("mobile")),
											    cursor.getString(cursor.getColumnIndex("ReservationGUID")),
											    cursor.getString(cursor.getColumnIndex("BundleGUID")),
											    cursor.getString(cursor.getColumnIndex("reservation_server_id")),
											    cursor.getString(cursor.getColumnIndex("web_ticketID")),
												cursor.getString(cursor.getColumnIndex("issuing_user")),
											    cursor.getString(cursor.getColumnIndex("BookedOn")),
											    cursor.getDouble(cursor.getColumnIndex("Amount")),
											    cursor.getDouble(cursor.getColumnIndex("TotalAmount")),
											    cursor.getInt(cursor.getColumnIndex("cleared")),
											    cursor.getString(cursor.getColumnIndex("PaymentDate")),
											    cursor.getInt(cursor.getColumnIndex("SN")),
											    cursor.getInt(cursor.getColumnIndex("IsValidated")),
											    cursor.getString(cursor.getColumnIndex("paypalResponse")),
											    cursor.getString(cursor.getColumnIndex("map")),
											    cursor.getString(cursor.getColumnIndex("binary")),
											    cursor.getInt(cursor.getColumnIndex("validation_code")),
											    ""
											    )
						);
	    		cursor.moveToNext();
	    		}
	    	cursor.close();
	    	db.close();
	    	return tickets_list;
	    }
	    
	    /**
	     * Sets isFinalized to 1 on every row of the batch, which removes the batch from
	     * getNonFinalizedBatches. If no row carries batchID, nothing changes.
	     */
	    public void finalizeTickets(String batchID){
	    	SQLiteDatabase db = this.getReadableDatabase();
	    	ContentValues values = new ContentValues();
	    	System.out.println("DB finalizing batchID to 1 " + batchID);
	    	values.put("isFinalized", 1);
	    	db.update("tickets", values, "reservation_server_id=?", new String[]{String.valueOf(batchID)});
	    	db.close();
	    }
	    
	    /**
	     * Returns one entry per batch id whose rows still have isFinalized=0, built with the
	     * two-argument TheTickets constructor. Every selected row has isFinalized 0, so the
	     * DISTINCT over the pair gives one entry per reservation_server_id. Rows with NULL
	     * isFinalized are left out.
	     */
	    public ArrayList<TheTickets> getNonFinalizedBatches(){
	    	ArrayList<TheTickets> batches_list = new ArrayList<TheTickets>();
	    	SQLiteDatabase db = this.getReadableDatabase();
	    	Cursor cursor = db.rawQuery("SELECT distinct(reservation_server_id), isFinalized FROM tickets WHERE isFinalized=0",null);
	    	cursor.moveToFirst();
	    	while(!cursor.isAfterLast()) {
	    		batches_list.add(new TheTickets(cursor.getString(cursor.getColumnIndex("reservation_server_id")), 
											    cursor.getInt(cursor.getColumnIndex("isFinalized"))
											   )
						);
	    		cursor.moveToNext();
	    	}
	    	cursor.close();
	    	db.close();
	    	return batches_list;
	    }
	    
	    public ArrayList<TheTickets> getAllTickets(){
	    	ArrayList<TheTickets> tickets_list = new ArrayList<TheTickets>();
	    	SQLiteDatabase db = this.getReadableDatabase();
	    	Cursor cursor = db.rawQuery("SELECT * FROM tickets",null);
	    	cursor.moveToFirst();
	    	cursor.close();
	    	db.close();
	    	return tickets_list;
	    }
}
