/*
 * Stand-in for the line's Siemens S7 PLCs and the SINUMERIK 828D fixtures (outside hosts), on the
 * S7 port 102. The data blocks are served by iot-communication's own S7PLCServer; this class adds
 * the fixture's NCK reads (spindle rate, feed rate), which S7PLCServer does not answer, and a
 * terminal where a person plays the PLC:
 *   DB7020.0.0=true        set a bit          DB7020.0.0          show it
 *   DB7020.2=5             set an int16       DB7020.2            show it
 *   DB9051.8=1.5           set a real         DB9051.8:real       show it
 *   DB7020.8="text"        set a string       DB7020.8:string     show it
 *   NCK.SSP.4=1200         set an NCK value (module.column; SSP.4 spindle rate, S.3 feed rate)
 * Start: java -cp "$(cat target/cp.txt)" stubs/PlcServer.java [port]
 */

import com.github.xingshuangs.iot.protocol.s7.enums.EDataVariableType;
import com.github.xingshuangs.iot.protocol.s7.model.DataItem;
import com.github.xingshuangs.iot.protocol.s7.model.ReadWriteParameter;
import com.github.xingshuangs.iot.protocol.s7.model.RequestBaseItem;
import com.github.xingshuangs.iot.protocol.s7.model.RequestNckItem;
import com.github.xingshuangs.iot.protocol.s7.model.ReturnItem;
import com.github.xingshuangs.iot.protocol.s7.model.S7Data;
import com.github.xingshuangs.iot.protocol.s7.service.S7PLCServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class PlcServer extends S7PLCServer {
    static final Charset GB2312 = Charset.forName("GB2312");

    final Map<String, Double> nck = new ConcurrentHashMap<>();
    final ThreadLocal<byte[]> pending = new ThreadLocal<>();

    public PlcServer(int port) {
        super(port);
        addDBArea(7000, 7001, 7002, 7003, 7010, 7011, 7012, 7013, 7020, 9051);
    }

    @Override
    public void start(int port) {
        super.start(port);
        // one thread per client: every panel of the client keeps its own connection open
        executorService = Executors.newCachedThreadPool();
    }

    public static void main(String[] args) throws Exception {
        PlcServer plc = new PlcServer(args.length > 0 ? Integer.parseInt(args[0]) : 102);
        plc.start();
        System.out.println("PLC stand-in listening on port " + plc.port + "; type e.g. DB7020.0.0=true");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.isBlank()) {
                System.out.println(plc.command(line.trim()));
            }
        }
        Thread.currentThread().join(); // no terminal: keep serving
    }

    @Override
    protected void doClientHandle(Socket socket) {
        byte[] data = readClientData(socket);
        S7Data req = S7Data.fromBytes(data);
        if (req.getParameter() instanceof ReadWriteParameter) {
            List<RequestBaseItem> items = ((ReadWriteParameter) req.getParameter()).getRequestItems();
            if (!items.isEmpty() && items.get(0) instanceof RequestNckItem) {
                List<ReturnItem> ret = new ArrayList<>();
                for (RequestBaseItem item : items) {
                    RequestNckItem n = (RequestNckItem) item;
                    double value = nck.getOrDefault(n.getModule().name() + "." + n.getColumnNumber(), 0.0);
                    byte[] bytes = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(value).array();
                    ret.add(DataItem.createAckBy(bytes, EDataVariableType.OCTET_STRING));
                }
                write(socket, S7Data.createReadWriteResponse(req, ret).toByteArray());
                return;
            }
        }
        // hand the request already read on to S7PLCServer
        pending.set(data);
        super.doClientHandle(socket);
    }

    @Override
    protected byte[] readClientData(Socket socket) {
        byte[] data = pending.get();
        if (data != null) {
            pending.remove();
            return data;
        }
        return super.readClientData(socket);
    }

    /** One terminal line: ADDRESS[:type][=value]; answers what the address now holds. */
    public String command(String line) {
        try {
            String[] kv = line.split("=", 2);
            String[] at = kv[0].trim().split(":");
            String[] parts = at[0].split("\\.");
            if (parts[0].equals("NCK")) {
                String key = parts[1] + "." + parts[2];
                if (kv.length > 1) {
                    nck.put(key, Double.parseDouble(kv[1].trim()));
                }
                return at[0] + " = " + nck.getOrDefault(key, 0.0);
            }
            byte[] db = dataMap.get(parts[0]);
            if (db == null) {
                return "unknown area " + parts[0] + ", known: " + dataMap.keySet();
            }
            int off = Integer.parseInt(parts[1]);
            String value = kv.length > 1 ? kv[1].trim() : null;
            String type = at.length > 1 ? at[1] : parts.length > 2 ? "bool"
                    : value == null ? "int" : value.startsWith("\"") ? "string" : value.contains(".") ? "real" : "int";
            ByteBuffer buf = ByteBuffer.wrap(db);
            synchronized (db) {
                switch (type) {
                    case "bool": {
                        int bit = 1 << Integer.parseInt(parts[2]);
                        if (value != null) {
                            db[off] = (byte) (Boolean.parseBoolean(value) ? db[off] | bit : db[off] & ~bit);
                        }
                        return at[0] + " = " + ((db[off] & bit) != 0);
                    }
                    case "int":
                        if (value != null) {
                            buf.putShort(off, Short.parseShort(value));
                        }
                        return at[0] + " = " + buf.getShort(off);
                    case "real":
                        if (value != null) {
                            buf.putFloat(off, Float.parseFloat(value));
                        }
                        return at[0] + " = " + buf.getFloat(off);
                    case "string":
                        if (value != null) {
                            byte[] s = value.replaceAll("^\"|\"$", "").getBytes(GB2312);
                            db[off] = (byte) 254;
                            db[off + 1] = (byte) s.length;
                            System.arraycopy(s, 0, db, off + 2, s.length);
                        }
                        return at[0] + " = \"" + new String(db, off + 2, db[off + 1] & 0xff, GB2312) + "\"";
                    default:
                        return "unknown type " + type + " (bool, int, real, string)";
                }
            }
        } catch (Exception e) {
            return "error: " + e.getMessage();
        }
    }
}
