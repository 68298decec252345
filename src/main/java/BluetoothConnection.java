/*
 * Runs one Bluetooth serial link on a minimum-priority thread that the constructor starts at once.
 * In server mode it advertises SERVICE_UUID and blocks until a single client connects. In client
 * mode it runs a device inquiry and then one service search per device found, each blocking on
 * lock until the matching DiscoveryListener callback notifies, and it opens the URL built from the
 * last service found. Once connected, run writes the owner's state and reads the peer's until
 * close2 sets stopped or an I/O call throws, and it reports progress only through numeric
 * owner.pendingCode values.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class BluetoothConnection implements Runnable, DiscoveryListener {
    private Object lock         = null;
    /**
     * The false flag makes this a 128-bit UUID parsed from the hex string; the server record and
     * the client searches must both use this value.
     */
    public UUID   SERVICE_UUID  = new UUID("32253635BF2E4FE0898AF505D430A394", false);

    private StreamConnection         connection      = null;
    private LocalDevice              localDevice     = null;
    private InputStream              inputStream     = null;
    private OutputStream             outputStream     = null;
    private StreamConnectionNotifier notifier         = null;
    private boolean                  server           = false;
    private boolean                  serviceFound     = false;
    private boolean                  initialized      = false;
    private String                   url              = null;
    private DiscoveryAgent           discoveryAgent   = null;
    private Thread                   thread           = null;
    private boolean                  busy             = false;

    private int                      serviceCount      = 0;

    private Vector                   devices          = new Vector(); 
    /**
     * Holds the id of the service search in progress, or -1, so that close2 can cancel it.
     */
    private int                      searchTransactionId = -1;

    private volatile boolean                      stopped = false;

    public GameController owner = null;
    
    public BluetoothConnection(GameController ow, boolean server) {
        super();
        owner = ow;
        this.server = server;
        lock = new Object();
        startThread();
    }

    private void startThread() {
        thread = new Thread(this);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }
    
    private void startServer() {
        // The localhost form asks the stack to create and register a service record for
        // SERVICE_UUID; the blocking accept happens later, in run.
        url = new StringBuffer("btspp://localhost:").append(SERVICE_UUID)
        .append(";name=kora;authenticate=false;authorize=false;encrypt=false").toString();
        
        try {
        	localDevice = LocalDevice.getLocalDevice();
            // A failure in any of these three calls leaves notifier null and only sets code 115;
            // run then fails on the null notifier, and its catch sets 115 and returns.
            localDevice.setDiscoverable(DiscoveryAgent.LIAC);
            notifier = (StreamConnectionNotifier) Connector.open(url);
        } catch (BluetoothStateException bse) {
            owner.pendingCode = 115;
        } 
        catch (IOException e) {
            owner.pendingCode = 115;
        }
        catch (Exception e){
        	owner.pendingCode = 115;
        }

    }
    
    private void startClient() {
        try {
            localDevice = LocalDevice.getLocalDevice();
            discoveryAgent = localDevice.getDiscoveryAgent();
            try {
                // Started under the lock, so inquiryCompleted cannot notify before the wait.
                synchronized(lock) {
                    discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
                    owner.pendingCode = 110;
                    lock.wait();
                }
            } catch (InterruptedException e) {
            }
            
            searchServices();

        } catch (BluetoothStateException bse) {
            owner.pendingCode = 115;
        } 
    }

    public final void inquiryCompleted(int discType) {
        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * Wakes searchServices for the next device; the response code is not examined, so a failed
     * search simply moves on.
     */
    public final void serviceSearchCompleted(int transID, int responseCode) {
        
        synchronized (lock) {
            lock.notify();
        }
    }

    public final void servicesDiscovered(int transId, ServiceRecord[] servRecord) {
        if (servRecord != null) {
            if (servRecord.length > 0) {
                // Only the first record is used, and each device offering the service overwrites
                // url, so after the loop the client connects to the last device found.
                url = buildServiceUrl(servRecord[0], ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
                owner.pendingCode = 111;
                serviceCount ++;
                serviceFound = true;
            }
        }
    }
    
    private static String buildServiceUrl(ServiceRecord servRec, int requiredSecurity, boolean mustBeMaster) throws IllegalArgumentException{
        if(null == servRec){
            throw new IllegalArgumentException("Record might not be Null.");
        }
        if( ServiceRecord.NOAUTHENTICATE_NOENCRYPT != requiredSecurity &&
            ServiceRecord.AUTHENTICATE_NOENCRYPT != requiredSecurity &&
            ServiceRecord.AUTHENTICATE_ENCRYPT != requiredSecurity){
            throw new IllegalArgumentException("Value of requiredSecurity is not allowed.");
        }
        try{
            //get the service channel
            long channel = getServiceChannel(servRec);
            if(0 >= channel){
                // A channel of zero or below means none was found, and throwing here routes to the
                // catch, which uses the record's own connection URL.
                throw new NullPointerException();
            }
            StringBuffer sb = new StringBuffer(69);
            //make the url
            sb.append("btspp");
            sb.append("://");
            sb.append(servRec.getHostDevice().getBluetoothAddress());
            sb.append(":");
            sb.append(channel);
            //add parameter
            sb.append(";authenticate=");
            sb.append(((ServiceRecord.AUTHENTICATE_ENCRYPT == requiredSecurity) || (ServiceRecord.AUTHENTICATE_NOENCRYPT == requiredSecurity)));
            sb.append(";encrypt=");
            sb.append(ServiceRecord.AUTHENTICATE_ENCRYPT == requiredSecurity);
            sb.append(";master=");
            sb.append(mustBeMaster);
            return sb.toString();
        }catch(Exception rte){
            // fall back to the stack's own URL when the channel cannot be read
            return servRec.getConnectionURL(requiredSecurity, mustBeMaster);
        }

    }
    
    private static long getServiceChannel(ServiceRecord sr){
        // Attribute 0x0004 is the SDP protocol descriptor list, a nested sequence of protocol
        // entries.
        DataElement pd = sr.getAttributeValue(0x0004);
        return readChannel(pd);
    }

    /**
     * Walks the list depth-first: nested sequences or alternatives are searched recursively and
     * the first positive channel ends the search; otherwise an RFCOMM UUID marks the element after
     * it as the channel.
     */
    private static long readChannel(DataElement pd){
        long channel = 0;
        for(Enumeration e = (Enumeration)pd.getValue(); true == e.hasMoreElements(); ){
            DataElement var = (DataElement)e.nextElement();
            if(DataElement.DATSEQ == var.getDataType() || DataElement.DATALT == var.getDataType()){
                channel = readChannel(var);
            }
            if(0 < channel) break;
            //look for the port to search.
            if(DataElement.UUID == var.getDataType() && (var.getValue().equals(new UUID(0x0003)))){//0x3 is the rfcomm id
                // If the RFCOMM UUID is the last element, nextElement throws and buildServiceUrl
                // falls back to getConnectionURL.
                var = (DataElement)e.nextElement();
                // the element after the RFCOMM UUID holds the channel
                if( DataElement.U_INT_8 == var.getDataType() ||
                    DataElement.U_INT_16 == var.getDataType() ||
                    DataElement.INT_16 == var.getDataType()){
                    // getValue returns these three types as a byte array rather than through
                    // getLong, so only the first byte is taken as the channel.
                    channel = ((byte[])var.getValue())[0];
                }else{
                    channel = var.getLong();
                }
                break;  
            }
        }
        return channel;
    }
    
    public final void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass) {
        // Skips a device already in the list, so searchServices queries each device at most once.
        if (!devices.contains(remoteDevice)) {
            devices.addElement(remoteDevice);
        }   
    }

    private void searchServices() {
        try {
            for (int i = 0; i < devices.size(); i++) {
                UUID uuidSet[] = new UUID[1];
                uuidSet[0] = SERVICE_UUID;
                try {
                    synchronized (lock) {
                        // The call and the wait share the lock, so serviceSearchCompleted cannot
                        // notify before this thread waits, and only one search runs at a time.
                        searchTransactionId = discoveryAgent.searchServices(null, uuidSet, (RemoteDevice) devices.elementAt(i), this);
                        lock.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }       
            }
        } catch (Exception e) {
            // A failure abandons the remaining devices, and url keeps whatever servicesDiscovered
            // set before it.
            owner.pendingCode = 115;
        }
        searchTransactionId = -1;
    }
    
    private void initConnection() {
        if (server) {
            startServer();
        } else {
            startClient();
        }
        initialized = true;
    }
    
    public final void run() {
        // Cleared before the setup, so a close2 during it still stops the loop.
        stopped = false;
        if (!initialized) {
            // initConnection sets initialized even when setup failed, so a later run on this
            // object skips setup.
            initConnection();
            try {
                if (server) {
                    owner.pendingCode = 109;
                    connection = notifier.acceptAndOpen();
                    owner.pendingCode = 116;
                    outputStream = connection.openOutputStream();
                    inputStream = connection.openInputStream();
                } else {
                    // A null url means discovery found no matching service or failed before
                    // finding one.
                    if (url == null) {
                        owner.pendingCode = 112;
                        return;
                    }
                    connection = (StreamConnection) Connector.open(url);
                    outputStream = connection.openOutputStream();
                    inputStream = connection.openInputStream();
                    owner.pendingCode = 117;
                }        
            } catch (IOException e) {
                owner.pendingCode = 115;
                return;
            }
            catch (Exception e) {
                owner.pendingCode = 115;
                return;
            }
        }
      
        
        float angle     = 0f;
        
        while (!stopped) {
            try {
                // Only the constructor's thread exchanges data; any other caller of run spins in
                // this loop without doing I/O.
                if (Thread.currentThread() == thread) {
                    if (!busy) {
                        busy = true;
                        // Each pass sends the local state before reading the peer's, and the short
                        // sleep lets other threads run between passes.
                        owner.writeState(outputStream);
                        owner.readState(inputStream);
                        busy = false;
                        Thread.sleep(1);
                    }
                }
            } catch (Exception e) {
            	// A failure in the exchange ends the loop and is reported through markReady rather
            	// than through pendingCode.
            	owner.markReady();
                break;
            }
        }
    }
    
    /**
     * Cancels discovery or closes the notifier depending on the role, then closes the streams and
     * the connection; both catches are empty, so stopped is set even when a close throws.
     */
    public final void close2() {
        try {
            if (server) {
                if (notifier != null) {
                    notifier.close();
                }
            } else {
                if (discoveryAgent != null) {
                    // Cancelling the inquiry or the search makes its completion callback run,
                    // which releases the wait in startClient or searchServices.
                    discoveryAgent.cancelInquiry(this);
                    if( searchTransactionId >= 0 ){
                        discoveryAgent.cancelServiceSearch(searchTransactionId);
                    }
                }
            }
            if (inputStream != null) {
                inputStream.close();    
            }
            
            if (outputStream != null) {
               outputStream.close(); 
            }
            
            if (connection != null) {
                connection.close();
            }

            inputStream     = null;
            outputStream    = null;
            connection      = null;
            
        } catch (IOException e) {
        } 
        catch (Exception e) {
        }
        stopped = true;
        
        if (!Settings.gcDisabled ) {
        	System.gc();
        }
    }
}
