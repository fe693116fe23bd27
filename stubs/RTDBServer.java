/*
 * Stand-in for the RTDB server and for the web app that serves its config; not the real server.
 * Run from the project's root:  java stubs/RTDBServer.java [rtdbPort (8200)] [httpPort (80)]
 * RTDB: templates, nodes and points come from stubs/rtdb.txt; objects, live values and history
 * stay in memory. HTTP: the files of stubs/webapp/ under /webapp, with the port in net.xml set to
 * the RTDB port. History is answered for the sample type (5) only; other types get no records.
 */
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.*;

import com.sun.net.httpserver.HttpServer;

public class RTDBServer {
    static final int FLAG = 0x10203040;
    static final int SELECT = 110, UPDATE = 120, INSERT = 130, DELETE = 140;
    static final int URL_DB_SCHEME = 0x20000000, URL_NODE_OBJECT_INFO = 0x22000000,
            URL_NODE_SUB_OBJECT_ID = 0x24000000, URL_NODE_SUB_OBJECT_INFO = 0x25000000,
            URL_POINT_DYNAMIC = 0x00000000, URL_POINT_HISTORY = 0x02000000;
    static final int DBE_EXIST = -1002, DBE_NEXIST = -1003, DBE_PARENT = -1007;
    static final int HIS_VALUE_SAMPLE = 5;

    static class Field {
        String name, alias;
        int style, type, offset, len, index;
    }

    static class Template {
        int id, fixedLen;
        String name;
        List<Field> fields = new ArrayList<>();
        List<Field> vars = new ArrayList<>();

        Field field(String name) {
            for (Field f : fields) if (f.name.equals(name)) return f;
            return null;
        }
    }

    static class Obj {
        Template t;
        byte[] fixed;
        byte[][] vars;
        byte[] live;          // status and value of the latest live value, null before the first
        int liveTime;
        TreeMap<Integer, byte[]> history = new TreeMap<>();

        Obj(Template t) {
            this.t = t;
            fixed = new byte[t.fixedLen];
            vars = new byte[t.vars.size()][];
            for (int i = 0; i < vars.length; i++) vars[i] = new byte[0];
        }

        boolean isNode() { return t.name.equals("Node"); }
        String get(String name) { return RTDBServer.get(this, name); }
        int getInt(String name) { String v = get(name); return v == null ? 0 : Integer.parseInt(v); }
    }

    static final Map<Integer, Template> templates = new LinkedHashMap<>();
    static final Map<Integer, Obj> objects = new LinkedHashMap<>();
    static int nextId = 1;

    public static void main(String[] args) throws Exception {
        int rtdbPort = args.length > 0 ? Integer.parseInt(args[0]) : 8200;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        load(new File("stubs/rtdb.txt"));

        InetAddress local = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(local, httpPort), 0);
        http.createContext("/webapp", ex -> {
            File f = new File("stubs/webapp", ex.getRequestURI().getPath().substring("/webapp".length()));
            byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
            if (f.getName().equals("net.xml"))
                body = new String(body, "UTF-8").replaceAll("port=\"\\d*\"", "port=\"" + rtdbPort + "\"").getBytes("UTF-8");
            ex.sendResponseHeaders(f.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();

        ServerSocket server = new ServerSocket(rtdbPort, 50, local);
        System.out.println("RTDB stand-in on port " + rtdbPort + ", config at http://localhost:" + httpPort + "/webapp/config/net.xml");
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    /** Reads the templates and starting objects. */
    static void load(File file) throws IOException {
        Template t = null;
        for (String line : Files.readAllLines(file.toPath())) {
            String[] w = line.trim().split("\\s+");
            if (w[0].equals("template")) {
                t = new Template();
                t.id = Integer.parseInt(w[1]);
                t.name = w[2];
                templates.put(t.id, t);
            } else if (w[0].equals("field")) {
                Field f = new Field();
                f.name = w[1];
                f.alias = w[2];
                f.style = Integer.parseInt(w[3]);
                f.type = Integer.parseInt(w[4]);
                f.offset = Integer.parseInt(w[5]);
                f.len = Integer.parseInt(w[6]);
                t.fields.add(f);
                if (f.style == 1 && f.type == 6) {
                    f.index = t.vars.size();
                    t.vars.add(f);
                } else if (f.style == 1) {
                    t.fixedLen = f.offset + f.len;
                }
            } else if (w[0].equals("node") || w[0].equals("point")) {
                boolean node = w[0].equals("node");
                Obj o = new Obj(node ? template("Node") : template("AX"));
                set(o, "PN", w[node ? 1 : 2]);
                if (!node) set(o, "ND", String.valueOf(find(true, w[1], 0).getInt("ID")));
                for (int i = node ? 2 : 3; i < w.length; i++) {
                    String[] kv = w[i].split("=", 2);
                    set(o, kv[0], kv[1].replace('_', ' '));
                }
                set(o, "ID", String.valueOf(nextId));
                objects.put(nextId++, o);
            }
        }
    }

    static Template template(String name) {
        for (Template t : templates.values()) if (t.name.equals(name)) return t;
        return null;
    }

    static String get(Obj o, String name) {
        Field f = o.t.field(name);
        if (f == null) return null;
        ByteBuffer b = ByteBuffer.wrap(o.fixed);
        switch (f.type) {
            case 1: return String.valueOf(o.fixed[f.offset] & 0xFF);
            case 2: return String.valueOf(b.getShort(f.offset));
            case 3: return String.valueOf(b.getInt(f.offset));
            case 4: return String.valueOf(b.getFloat(f.offset));
            case 5: return new String(o.fixed, f.offset, f.len).trim();
            case 6: return new String(o.vars[f.index]).trim();
            default: return null;
        }
    }

    static void set(Obj o, String name, String v) {
        Field f = o.t.field(name);
        ByteBuffer b = ByteBuffer.wrap(o.fixed);
        switch (f.type) {
            case 1: o.fixed[f.offset] = (byte) Integer.parseInt(v); break;
            case 2: b.putShort(f.offset, Short.parseShort(v)); break;
            case 3: b.putInt(f.offset, Integer.parseInt(v)); break;
            case 4: b.putFloat(f.offset, Float.parseFloat(v)); break;
            case 5:
                Arrays.fill(o.fixed, f.offset, f.offset + f.len, (byte) 0);
                byte[] s = v.getBytes();
                System.arraycopy(s, 0, o.fixed, f.offset, Math.min(s.length, f.len));
                break;
            case 6: o.vars[f.index] = v.getBytes(); break;
            default: throw new IllegalArgumentException("field type " + f.type);
        }
    }

    /** A node by name, or a point by name within the node with that ID. */
    static Obj find(boolean node, String name, int parentId) {
        for (Obj o : objects.values())
            if (o.isNode() == node && o.get("PN").equals(name) && (node || o.getInt("ND") == parentId)) return o;
        return null;
    }

    static int valueLen(Obj o) {
        switch (o == null ? 0 : o.getInt("RT")) {
            case 1: return 2;
            case 2: return 4;
            case 4: return 10;
            default: return 6;
        }
    }

    static void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
            while (in.readInt() == FLAG) {
                int action = in.readInt(), url = in.readInt();
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                DataOutputStream reply = new DataOutputStream(buf);
                reply.writeInt(FLAG);
                reply.writeInt(action);
                synchronized (RTDBServer.class) {
                    if (!handle(action, url, in, reply)) return;
                }
                if (in.readInt() != FLAG) return;
                reply.writeInt(FLAG);
                out.write(buf.toByteArray());
                out.flush();
            }
        } catch (IOException e) {
            // the client closed the connection
        }
    }

    /** Reads one request's body and writes the reply's body; false for an unknown request. */
    static boolean handle(int action, int url, DataInputStream in, DataOutputStream r) throws IOException {
        if (url == URL_DB_SCHEME && action == SELECT) {
            in.readInt();
            in.readInt();
            r.writeInt(3);
            r.writeInt(0);
            r.writeInt(templates.size());
            for (Template t : templates.values()) {
                r.writeInt(t.id);
                writeCString(r, t.name);
                r.writeInt(t.fields.size());
                for (Field f : t.fields) {
                    writeCString(r, f.name);
                    writeCString(r, f.alias);
                    r.writeInt(f.style);
                    r.writeInt(f.type);
                    r.writeInt(f.offset);
                    r.writeInt(f.len);
                    r.writeBoolean(f.name.equals("ID"));
                    r.writeBoolean(true);
                    r.writeByte(0);
                    writeCString(r, "");
                    writeCString(r, "");
                }
            }
        } else if ((url == URL_NODE_SUB_OBJECT_INFO || url == URL_NODE_SUB_OBJECT_ID) && action == SELECT) {
            in.readInt();
            int n = in.readInt();
            List<Obj> children = new ArrayList<>();
            List<Integer> parents = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                int parent = in.readInt();
                for (Obj o : objects.values())
                    if (parent == 0 ? o.isNode() : !o.isNode() && o.getInt("ND") == parent) {
                        children.add(o);
                        parents.add(parent);
                    }
            }
            r.writeInt(children.size());
            for (int i = 0; i < children.size(); i++) {
                if (url == URL_NODE_SUB_OBJECT_INFO) {
                    writeObj(r, children.get(i));
                } else {
                    r.writeInt(children.get(i).getInt("ID"));
                    if (parents.get(i) > 0) writeCString(r, children.get(i).get("PN"));
                }
            }
        } else if (url == URL_NODE_OBJECT_INFO && action == SELECT) {
            in.readInt();
            int n = in.readInt();
            r.writeInt(n);
            for (int i = 0; i < n; i++) {
                Obj o = objects.get(in.readInt());
                if (o == null) r.writeByte(-1);
                else writeObj(r, o);
            }
        } else if (url == URL_NODE_OBJECT_INFO) {
            in.readInt();
            int n = in.readInt();
            List<Obj> sent = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                Template t = templates.get((int) in.readByte());
                if (t == null) return false;
                Obj o = new Obj(t);
                in.readFully(o.fixed);
                for (int j = 0; j < o.vars.length; j++) {
                    o.vars[j] = new byte[in.readShort()];
                    in.readFully(o.vars[j]);
                }
                sent.add(o);
            }
            r.writeInt(n);
            for (Obj o : sent) {
                set(o, "ID", String.valueOf(modify(action, o)));
                writeObj(r, o);
            }
        } else if (url == URL_POINT_DYNAMIC && action == SELECT) {
            int n = in.readInt();
            r.writeInt((int) (System.currentTimeMillis() / 1000));
            r.writeInt(n);
            for (int i = 0; i < n; i++) {
                Obj o = objects.get(in.readInt());
                if (o == null || o.live == null) {
                    r.writeByte(-1);
                } else {
                    r.writeByte(o.getInt("RT"));
                    r.writeInt(o.liveTime);
                    r.write(o.live, 0, valueLen(o));
                }
            }
        } else if (url == URL_POINT_DYNAMIC && action == UPDATE) {
            int n = in.readInt(), rc = 0;
            for (int i = 0; i < n; i++) {
                Obj o = objects.get(in.readInt());
                int time = in.readInt();
                byte[] data = new byte[10];
                in.readFully(data, 0, valueLen(o));
                if (o == null) {
                    rc = DBE_NEXIST;
                } else {
                    o.liveTime = time;
                    o.live = data;
                }
            }
            r.writeInt(rc);
        } else if (url == URL_POINT_HISTORY && action == INSERT) {
            int n = in.readInt(), rc = 0;
            for (int i = 0; i < n; i++) {
                Obj o = objects.get(in.readInt());
                int m = in.readInt();
                for (int j = 0; j < m; j++) {
                    int time = in.readInt();
                    byte[] data = new byte[valueLen(o)];
                    in.readFully(data);
                    if (o == null) rc = DBE_NEXIST;
                    else o.history.put(time, data);
                }
            }
            r.writeInt(rc);
        } else if (url == URL_POINT_HISTORY && action == SELECT) {
            int n = in.readInt();
            for (int i = 0; i < n; i++) {
                Obj o = objects.get(in.readInt());
                int begin = in.readInt(), end = in.readInt();
                in.readInt();   // interval: the samples are returned as stored
                short type = in.readShort();
                Map<Integer, byte[]> samples = (o == null || type != HIS_VALUE_SAMPLE || begin > end)
                        ? new TreeMap<>() : o.history.subMap(begin, true, end, true);
                r.writeInt(samples.size());
                for (Map.Entry<Integer, byte[]> e : samples.entrySet()) {
                    r.writeInt(e.getKey());
                    r.write(e.getValue());
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /** Adds, updates or deletes a node or point; gives its ID or an error code. */
    static int modify(int action, Obj o) {
        boolean node = o.isNode();
        Obj old = find(node, o.get("PN"), node ? 0 : o.getInt("ND"));
        Obj parent = node ? null : objects.get(o.getInt("ND"));
        if (action == INSERT) {
            if (old != null) return DBE_EXIST;
            if (!node && (parent == null || !parent.isNode())) return DBE_PARENT;
            set(o, "ID", String.valueOf(nextId));
            objects.put(nextId, o);
            return nextId++;
        }
        if (old == null) return DBE_NEXIST;
        int id = old.getInt("ID");
        if (action == UPDATE) {
            set(o, "ID", String.valueOf(id));
            old.fixed = o.fixed;
            old.vars = o.vars;
        } else {
            objects.remove(id);
            objects.values().removeIf(p -> !p.isNode() && p.getInt("ND") == id);
        }
        return id;
    }

    static void writeObj(DataOutputStream r, Obj o) throws IOException {
        r.writeByte(o.t.id);
        r.write(o.fixed);
        for (byte[] v : o.vars) {
            r.writeShort(v.length);
            r.write(v);
        }
    }

    static void writeCString(DataOutputStream r, String s) throws IOException {
        r.write(s.getBytes());
        r.writeByte(0);
    }
}
