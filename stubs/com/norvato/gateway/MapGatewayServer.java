/*
 * Stand-in for the map library's map gateway and transport gateway and its tile servers, which can't be had here:
 * XML over HTTP on loopback, one request per connection. The library's clients name real hosts; they reach this
 * server as an HTTP proxy (the JVM's http.proxyHost/http.proxyPort for XMLParser, MapView.setProxy for tiles), so it
 * reads the Interface parameter and the path of whatever URL comes in. The request line is read as UTF-8, as the
 * library sends train types unencoded; a raw value and its percent-encoded form get the same answer. Places, roads, towns and stops come from the data
 * file gateway/map-gateway-data.txt; searches, nearest places, addresses, locating, routes (Dijkstra over the
 * roads) and stops near a point are computed from it, and so are the transport calls from its cities, companies,
 * lines, train types, departures, buses on the way, flights and line paths. Replies are compact XML (no whitespace
 * between elements), as the clients read children by position; a transport call with no match gets Code 0 and a
 * message. A fare is the line's fare plus the train type's rate per km between the stops (bus lines run no train
 * types); departures leave from an end of their line; Saturdays and Sundays are 假日; flights' RouteType "A" asks
 * for arrivals, any other for departures.
 */
package com.norvato.gateway;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

public class MapGatewayServer {
    public static final int DEFAULT_PORT = 18391;

    /** A place, a town or a stop: named fields as in the data file. */
    static final class Rec {
        final Map<String, String> f = new LinkedHashMap<String, String>();
        double lon, lat;

        String get(String k) {
            return f.get(k);
        }
    }

    static final class Road {
        String name;
        double speed;
        double[][] pts;
    }

    final List<Rec> places = new ArrayList<Rec>(), towns = new ArrayList<Rec>(), stops = new ArrayList<Rec>(),
            lines = new ArrayList<Rec>();
    final List<Road> roads = new ArrayList<Road>();
    /** The transport records read as they are, by kind, with their field names. */
    private static final Map<String, String> FIELDS = Map.of("city", "id name", "company", "id name category",
            "train", "line type rate", "depart", "line datetype from time type", "bus", "plate line direction at",
            "flight", "company number from to time delay terminal gate", "path", "line points");
    final Map<String, List<Rec>> transport = new HashMap<String, List<Rec>>();
    private ServerSocket server;

    public MapGatewayServer(InputStream data) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(data, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;) {
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            String[] t = line.split("\t");
            switch (t[0]) {
            case "place":
                places.add(rec(t, "id name category county town address tel", 8));
                break;
            case "stop":
                stops.add(rec(t, "id name category county town", 6));
                stops.get(stops.size() - 1).f.put("photo", t[8]);
                break;
            case "line":
                lines.add(rec(t, "id name category company fare minutes stops", -1));
                break;
            case "town":
                Rec town = rec(t, "county town", -1);
                String[] box = t[3].split(" ");
                town.f.put("box", t[3]);
                town.lon = Double.parseDouble(box[0]);
                town.lat = Double.parseDouble(box[1]);
                towns.add(town);
                break;
            case "road":
                Road r = new Road();
                r.name = t[1];
                r.speed = Double.parseDouble(t[2]);
                String[] pts = t[3].split(";");
                r.pts = new double[pts.length][];
                for (int i = 0; i < pts.length; i++)
                    r.pts[i] = parseXY(pts[i]);
                roads.add(r);
                break;
            default:
                if (!FIELDS.containsKey(t[0]))
                    throw new IOException("unknown record: " + t[0]);
                transport.computeIfAbsent(t[0], k -> new ArrayList<Rec>()).add(rec(t, FIELDS.get(t[0]), -1));
            }
        }
    }

    /** The data file on the class path. */
    public MapGatewayServer() throws IOException {
        this(open());
    }

    private static InputStream open() throws IOException {
        InputStream in = MapGatewayServer.class.getResourceAsStream("/gateway/map-gateway-data.txt");
        if (in == null)
            throw new IOException("gateway/map-gateway-data.txt is not on the class path");
        return in;
    }

    private static Rec rec(String[] t, String names, int lonAt) {
        Rec r = new Rec();
        String[] n = names.split(" ");
        for (int i = 0; i < n.length; i++)
            r.f.put(n[i], t[i + 1]);
        if (lonAt > 0) {
            r.lon = Double.parseDouble(t[lonAt]);
            r.lat = Double.parseDouble(t[lonAt + 1]);
        }
        return r;
    }

    private static double[] parseXY(String s) {
        String[] xy = s.trim().split("[ ,]");
        return new double[] { Double.parseDouble(xy[0]), Double.parseDouble(xy[1]) };
    }

    public synchronized void start(int port) throws IOException {
        if (server != null)
            return;
        ServerSocket s = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        server = s;
        Thread t = new Thread(() -> accept(s), "map-gateway");
        t.setDaemon(true);
        t.start();
    }

    public synchronized void stop() throws IOException {
        if (server != null)
            server.close();
        server = null;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new MapGatewayServer().start(port);
        System.out.println("map gateway stand-in on 127.0.0.1:" + port);
    }

    // ---- requests

    private void accept(ServerSocket s) {
        while (!s.isClosed()) {
            try {
                Socket c = s.accept();
                Thread t = new Thread(() -> serve(c), "map-gateway-request");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /** Reads "GET target HTTP/1.1" and the headers; the target is a proxy's absolute URL or a path. */
    private void serve(Socket c) {
        try (Socket sock = c) {
            InputStream in = new BufferedInputStream(sock.getInputStream());
            String line = readLine(in);
            for (String h = line; h != null && !h.isEmpty();)
                h = readLine(in);
            String[] parts = line == null ? new String[0] : line.split(" ");
            OutputStream out = sock.getOutputStream();
            if (parts.length != 3) {
                send(out, 400, "text/plain", "bad request line".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String target = parts[1];
            int scheme = target.indexOf("://");
            if (scheme > 0) {
                int slash = target.indexOf('/', scheme + 3);
                target = slash < 0 ? "/" : target.substring(slash);
            }
            int qm = target.indexOf('?');
            handle(qm < 0 ? target : target.substring(0, qm), qm < 0 ? null : target.substring(qm + 1), out);
        } catch (IOException e) {
            // the client went away
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n')
            b.write(c);
        if (c < 0 && b.size() == 0)
            return null;
        String s = b.toString(StandardCharsets.UTF_8);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    private void handle(String path, String rawQuery, OutputStream out) throws IOException {
        try {
            Map<String, String> q = query(rawQuery);
            if (path.toLowerCase().endsWith("/gateway.ashx"))
                send(out, 200, "text/xml; charset=utf-8", gateway(q).getBytes(StandardCharsets.UTF_8));
            else if (path.endsWith(".gif") || path.endsWith(".png"))
                send(out, 200, path.endsWith(".gif") ? "image/gif" : "image/png", tile(path));
            else
                send(out, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(out, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(OutputStream out, int code, String type, byte[] body) throws IOException {
        String status = code == 200 ? "OK" : code == 404 ? "Not Found" : "Bad Request";
        out.write(("HTTP/1.1 " + code + " " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<String, String>();
        if (raw == null)
            return q;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0)
                q.put(kv.substring(0, eq).toLowerCase(), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static double num(Map<String, String> q, String key) {
        String v = q.get(key.toLowerCase());
        if (v == null)
            throw new IllegalArgumentException("missing " + key);
        return Double.parseDouble(v);
    }

    private static String str(Map<String, String> q, String key) {
        String v = q.get(key.toLowerCase());
        if (v == null || v.isEmpty())
            throw new IllegalArgumentException("missing " + key);
        return v;
    }

    String gateway(Map<String, String> q) {
        String in = q.getOrDefault("interface", "");
        switch (in) {
        case "MobileRefinedQuery":
        case "SmartRefinedQuery":
            return cml(find(p -> matches(p, str(q, "MixedQueryString")), null));
        case "SmartRefinedQueryOrderByDistance":
            return cml(find(p -> matches(p, str(q, "MixedQueryString")), new double[] { num(q, "X"), num(q, "Y") }));
        case "GetNearbyFeature": {
            List<String> cats = Arrays.asList(str(q, "CategoryID").split("\\|"));
            double[] at = { num(q, "X"), num(q, "Y") };
            double dist = num(q, "Distance");
            return cml(find(p -> cats.contains(p.get("category")) && metres(at, p) <= dist, at));
        }
        case "GetNearbyFeatureInRange": {
            List<String> cats = Arrays.asList(str(q, "CategoryID").split("\\|"));
            double[] lo = { num(q, "LowerLeftX"), num(q, "LowerLeftY") }, hi = { num(q, "UpperRightX"), num(q, "UpperRightY") };
            return cml(find(p -> cats.contains(p.get("category")) && p.lon >= lo[0] && p.lon <= hi[0] && p.lat >= lo[1]
                    && p.lat <= hi[1], null));
        }
        case "GetAddress": {
            String a = str(q, "AddrString");
            return cml(find(p -> p.get("address").contains(a), null));
        }
        case "GetPreciseAddress": {
            String a = str(q, "AddrString");
            List<Rec> exact = find(p -> p.get("address").equals(a), null);
            return cml(exact.isEmpty() ? find(p -> p.get("address").startsWith(a), null) : exact);
        }
        case "GetNearestAddress":
            return nearestAddress(new double[] { num(q, "X"), num(q, "Y") });
        case "Locate":
            return locate(num(q, "X"), num(q, "Y"));
        case "GetCHTRouting":
            return route(q);
        case "GetPublicTransportRouting":
            return transit(str(q, "Category"), new double[] { num(q, "StartX"), num(q, "StartY") },
                    new double[] { num(q, "EndX"), num(q, "EndY") });
        case "GetStationsByLoc":
            return stationsByLoc(num(q, "X"), num(q, "Y"), str(q, "Category"));
        case "GetCityList":
            return list(all("city"), c -> row("City", "SysName", c.get("name"), "SysId", c.get("id")), "查無資料");
        case "GetCompanyByCategory":
            return list(filter(all("company"), c -> c.get("category").equals(str(q, "Category"))),
                    c -> row("Company", "SysName", c.get("name"), "SysId", c.get("id")), "查無資料");
        case "GetStationsByCategory":
            return stations(filter(stops, s -> s.get("category").equals(str(q, "Category"))), "查無站牌");
        case "GetStationsByKeyword": {
            String city = q.getOrDefault("cityid", "");
            return stations(filter(stops, s -> s.get("category").equals(str(q, "Category"))
                    && s.get("name").contains(str(q, "Keyword")) && (city.isEmpty() || filter(all("city"),
                            c -> c.get("id").equals(city) && c.get("name").equals(s.get("county"))).size() > 0)), "查無站牌");
        }
        case "GetRoutesByKeyword": {
            String owner = q.getOrDefault("areaid", q.getOrDefault("companyid", ""));
            return list(filter(lines, l -> l.get("category").equals(str(q, "Category")) && l.get("name").contains(str(q, "Keyword"))
                    && (owner.isEmpty() || l.get("company").equals(owner))), l -> row("Route", "SysName", l.get("name"),
                            "SysId", l.get("id"), "Company", company(l)), "查無路線");
        }
        case "GetRoutesByStationID": {
            String at = str(q, "StationId");
            boolean ebus = q.getOrDefault("getebusinfo", "").equalsIgnoreCase("true");
            return list(filter(lines, l -> l.get("category").equals(str(q, "Category")) && stopIds(l).contains(at)),
                    l -> row("Route", "SysName", l.get("name"), "SysId", l.get("id"), "Company", company(l), "Time",
                            ebus ? soonest(l, at, null) : null), "查無路線");
        }
        case "GetEBusInfo": {
            Rec line = line(str(q, "Routeid"), null);
            return list(line == null ? List.of() : arrivals(line, str(q, "Stationid")),
                    b -> row("Bus", "SysId", b[0], "Time", b[2], "Direction", b[1]), "目前無公車");
        }
        case "GetRoutePathInfoByRouteID":
            return pathInfo(line(str(q, "RouteId"), str(q, "Category")));
        case "GetRouteTimeInfoByRouteID": {
            Rec line = line(str(q, "RouteId"), str(q, "Category"));
            List<String> ids = line == null ? List.of() : stopIds(line);
            return list(ids, id -> stopRow(stop(id), ids.indexOf(id) + 1, soonest(line, id, "0")), "查無路線");
        }
        case "GetRouteTimeTableByRouteID":
            return timetable(line(str(q, "RouteId"), null));
        case "GetRoutesByTwoStations":
            return trips(q);
        case "GetTicketFeeByTwoStations": {
            Rec line = line(str(q, "RouteId"), str(q, "Category"));
            Long fare = line == null ? null
                    : fare(line, q.getOrDefault("traintypeinput", ""), str(q, "DepartStationId"), str(q, "ArriveStationId"));
            return reply(fare == null ? 0 : 1, fare == null ? "" : el("q1:Price", fare), "查無票價");
        }
        case "GetAirlineRoutesByStationID":
            return flights(q);
        default:
            return "<Result><Code>0</Code><Message>unknown interface " + esc(in) + "</Message></Result>";
        }
    }

    private static boolean matches(Rec p, String term) {
        for (String w : term.trim().split("\\s+"))
            if (!(p.get("name") + " " + p.get("address")).contains(w))
                return false;
        return true;
    }

    /** Places passing the test, nearest first when a point is given, else in data order. */
    private List<Rec> find(Predicate<Rec> test, double[] near) {
        List<Rec> out = new ArrayList<Rec>();
        for (Rec p : places)
            if (test.test(p))
                out.add(p);
        if (near != null)
            out.sort(Comparator.comparingDouble(p -> metres(near, p)));
        return out;
    }

    private static String cml(List<Rec> found) {
        StringBuilder sb = new StringBuilder("<CML><Result><Code>").append(found.isEmpty() ? 0 : 1)
                .append("</Code><Message>").append(found.isEmpty() ? "查無資料" : "OK").append("</Message></Result>");
        sb.append("<Schema><SysName/><SysID/><SysX/><SysY/><County/><Town/><Address/><Tel/></Schema><CMLInfo>");
        if (found.isEmpty())
            sb.append("NULL");
        for (Rec p : found)
            sb.append("<Feature>").append(el("SysName", p.get("name"))).append(el("SysID", p.get("id")))
                    .append(el("SysX", p.lon)).append(el("SysY", p.lat)).append(el("County", p.get("county")))
                    .append(el("Town", p.get("town"))).append(el("Address", p.get("address")))
                    .append(el("Tel", p.get("tel"))).append("</Feature>");
        return sb.append("</CMLInfo></CML>").toString();
    }

    private String nearestAddress(double[] at) {
        List<Rec> all = find(p -> true, at);
        String head = "<q1:Result xmlns:q1=\"urn:map-gateway\">";
        if (all.isEmpty())
            return head + "<q1:Code>0</q1:Code><q1:Message>查無資料</q1:Message></q1:Result>";
        return head + "<q1:Code>1</q1:Code><q1:Message>OK</q1:Message>" + el("q1:SysName", all.get(0).get("address"))
                + "</q1:Result>";
    }

    private String locate(double x, double y) {
        for (Rec t : towns) {
            String[] b = t.get("box").split(" ");
            if (x >= Double.parseDouble(b[0]) && y >= Double.parseDouble(b[1]) && x <= Double.parseDouble(b[2])
                    && y <= Double.parseDouble(b[3]))
                return "<Result><Code>1</Code><Message>OK</Message>" + el("County", t.get("county"))
                        + el("Town", t.get("town")) + "</Result>";
        }
        return "<Result><Code>0</Code><Message>不在服務範圍</Message><County>-</County><Town>-</Town></Result>";
    }

    private String stationsByLoc(double x, double y, String category) {
        double[] at = { x, y };
        List<Rec> near = filter(stops, s -> s.get("category").equals(category) && metres(at, s) <= 1000);
        near.sort(Comparator.comparingDouble(s -> metres(at, s)));
        return stations(near, "附近沒有站牌");
    }

    /** Stops as the station lists give them; an MRT station is named "<company>[<line>] -<name>". */
    private String stations(List<Rec> found, String none) {
        return list(found, s -> {
            Rec mrt = s.get("category").equals("MRT") ? first(lines, l -> stopIds(l).contains(s.get("id"))) : null;
            String name = mrt == null ? s.get("name") : company(mrt) + "[" + mrt.get("name") + "] -" + s.get("name");
            return "<q1:Station CatetoryID=\"" + esc(s.get("category")) + "\">" + el("q1:SysName", name) + el("q1:SysId", s.get("id"))
                    + el("q1:County", s.get("county")) + el("q1:Town", s.get("town")) + el("q1:SysX", s.lon)
                    + el("q1:SysY", s.lat) + "<q1:Photo>" + el("q1:string", s.get("photo")) + "</q1:Photo></q1:Station>";
        }, none);
    }

    private Rec stop(String id) {
        for (Rec s : stops)
            if (s.get("id").equals(id))
                return s;
        throw new IllegalStateException("no stop " + id);
    }

    /** Direct rides (no transfer) on one line from a stop near the start to a stop near the end. */
    private String transit(String category, double[] from, double[] to) {
        StringBuilder journeys = new StringBuilder();
        int count = 0;
        for (Rec line : lines) {
            if (!line.get("category").equals(category))
                continue;
            List<String> ids = Arrays.asList(line.get("stops").split(";"));
            int board = -1, alight = -1;
            for (int i = 0; i < ids.size(); i++) {
                if (metres(from, stop(ids.get(i))) <= 1000 && (board < 0 || metres(from, stop(ids.get(i))) < metres(from, stop(ids.get(board)))))
                    board = i;
                if (metres(to, stop(ids.get(i))) <= 1000 && (alight < 0 || metres(to, stop(ids.get(i))) < metres(to, stop(ids.get(alight)))))
                    alight = i;
            }
            if (board < 0 || alight < 0 || board == alight)
                continue;
            int step = board < alight ? 1 : -1, hops = Math.abs(alight - board);
            int minutes = Integer.parseInt(line.get("minutes"));
            StringBuilder stations = new StringBuilder(), routes = new StringBuilder(), paths = new StringBuilder();
            for (int i = board; ; i += step) {
                Rec s = stop(ids.get(i));
                stations.append("<q1:Station>").append(el("q1:SysName", s.get("name"))).append(el("q1:SysId", s.get("id")))
                        .append(el("q1:County", s.get("county"))).append(el("q1:Town", s.get("town")))
                        .append(el("q1:SysX", s.lon)).append(el("q1:SysY", s.lat)).append("</q1:Station>");
                if (i == alight)
                    break;
                Rec next = stop(ids.get(i + step));
                routes.append("<q1:Route>").append(el("q1:SysName", line.get("name"))).append(el("q1:SysId", line.get("id")))
                        .append(el("q1:Category", category)).append(el("q1:Time", minutes))
                        .append(el("q1:Price", i == board ? line.get("fare") : "0")).append("<q1:Schedule/></q1:Route>");
                paths.append("<q1:Path>").append(el("q1:string", s.lon + "," + s.lat))
                        .append(el("q1:string", next.lon + "," + next.lat)).append("</q1:Path>");
            }
            journeys.append("<q1:PublicTrnasportJourney>").append(el("q1:TransferCount", 0))
                    .append(el("q1:TransferRoute", line.get("name"))).append(el("q1:TotalTime", minutes * hops))
                    .append(el("q1:TotalPrice", line.get("fare"))).append(stations).append(routes).append(paths)
                    .append("</q1:PublicTrnasportJourney>");
            count++;
        }
        return "<q1:Result xmlns:q1=\"urn:transport-gateway\"><q1:Code>1</q1:Code><q1:Message>"
                + (count == 0 ? "查無路線" : "OK") + "</q1:Message>" + el("q1:Count", count) + journeys + "</q1:Result>";
    }

    // ---- the transport gateway's other calls

    private List<Rec> all(String kind) {
        return transport.getOrDefault(kind, List.of());
    }

    private static List<String> stopIds(Rec line) {
        return Arrays.asList(line.get("stops").split(";"));
    }

    /** The line of that id (and category when given), or null. */
    private Rec line(String id, String category) {
        return first(lines, l -> l.get("id").equals(id) && (category == null || l.get("category").equals(category)));
    }

    private String company(Rec line) {
        Rec c = first(all("company"), r -> r.get("id").equals(line.get("company")));
        return c == null ? "" : c.get("name");
    }

    /** Buses of the line on their way to the stop, soonest first: plate, direction (0 along the stops, 1 back), minutes. */
    private List<String[]> arrivals(Rec line, String stopId) {
        List<String> ids = stopIds(line);
        List<String[]> out = new ArrayList<String[]>();
        for (Rec b : all("bus")) {
            int hops = (ids.indexOf(stopId) - ids.indexOf(b.get("at"))) * (b.get("direction").equals("0") ? 1 : -1);
            if (b.get("line").equals(line.get("id")) && ids.contains(stopId) && hops >= 0)
                out.add(new String[] { b.get("plate"), b.get("direction"), String.valueOf(hops * Integer.parseInt(line.get("minutes"))) });
        }
        out.sort(Comparator.comparingInt(b -> Integer.parseInt(b[2])));
        return out;
    }

    /** Minutes until the next bus of the line (in that direction, when given) reaches the stop; "-" for none. */
    private String soonest(Rec line, String stopId, String direction) {
        List<String[]> on = filter(arrivals(line, stopId), b -> direction == null || b[1].equals(direction));
        return on.isEmpty() ? "-" : on.get(0)[2];
    }

    private String stopRow(Rec s, int sort, String time) {
        return row("Station", "SysName", s.get("name"), "SysId", s.get("id"), "County", s.get("county"), "Town",
                s.get("town"), "SysX", s.lon, "SysY", s.lat, "Sort", sort, "Time", time);
    }

    private String pathInfo(Rec line) {
        if (line == null)
            return reply(0, "", "查無路線");
        List<String> ids = new ArrayList<String>(stopIds(line)), pts = new ArrayList<String>();
        Rec path = first(all("path"), p -> p.get("line").equals(line.get("id")));
        for (String p : path == null ? new String[0] : path.get("points").split(";"))
            pts.add(p.replace(' ', ','));
        StringBuilder sb = new StringBuilder();
        for (String dir : new String[] { "forward", "backward" }) {
            sb.append("<q1:stations_").append(dir).append('>');
            for (int i = 0; i < ids.size(); i++)
                sb.append(stopRow(stop(ids.get(i)), i + 1, null));
            sb.append("</q1:stations_").append(dir).append("><q1:path_").append(dir).append('>');
            for (String p : pts)
                sb.append(el("q1:string", p));
            sb.append("</q1:path_").append(dir).append('>');
            Collections.reverse(ids);
            Collections.reverse(pts);
        }
        return reply(ids.size(), sb, "查無路線");
    }

    private String timetable(Rec line) {
        List<Rec> deps = line == null ? List.of() : filter(all("depart"), d -> d.get("line").equals(line.get("id")));
        if (deps.isEmpty())
            return reply(0, "", "查無時刻表");
        List<String> ids = stopIds(line);
        StringBuilder sb = new StringBuilder("<q1:Photo/>").append(el("q1:Description",
                stop(ids.get(0)).get("name") + "-" + stop(ids.get(ids.size() - 1)).get("name")));
        for (Rec d : deps)
            sb.append(row("Departure", "DateType", d.get("datetype"), "Time", d.get("time"), "DepartStation", stop(d.get("from")).get("name")));
        return reply(deps.size(), sb, "查無時刻表");
    }

    /** Rides between two stops on the departures of the date's day type, within the time windows given. */
    private String trips(Map<String, String> q) {
        String from = str(q, "DepartStationId"), to = str(q, "ArriveStationId"), type = q.getOrDefault("traintypeinput", "");
        String dateType = LocalDate.parse(str(q, "Date").replaceAll("\\D", ""), DateTimeFormatter.BASIC_ISO_DATE)
                .getDayOfWeek().getValue() >= 6 ? "假日" : "平日";
        List<String> rows = new ArrayList<String>();
        for (Rec d : all("depart")) {
            Rec line = line(d.get("line"), str(q, "Category"));
            if (line == null || !d.get("datetype").equals(dateType) || !(type.isEmpty() || type.equals(d.get("type"))))
                continue;
            List<String> ids = stopIds(line);
            int start = ids.indexOf(d.get("from")), a = ids.indexOf(from), b = ids.indexOf(to);
            int minutes = Integer.parseInt(line.get("minutes")), leave = mins(d.get("time")) + Math.abs(a - start) * minutes,
                    arrive = mins(d.get("time")) + Math.abs(b - start) * minutes;
            Long price = fare(line, d.get("type"), from, to);
            if (price == null || Math.abs(a - start) >= Math.abs(b - start) || !within(q, "FirstDepartTime", "LastDepartTime", leave)
                    || !within(q, "FirstArriveTime", "LastArriveTime", arrive))
                continue;
            rows.add(row("Route", "SysName", line.get("name"), "SysId", line.get("id"), "Type", d.get("type"), "Time", arrive - leave,
                    "Price", price, "DepartTime", hhmm(leave), "ArriveTime", hhmm(arrive), "DateType", dateType));
        }
        return list(rows, r -> r, "查無班次");
    }

    /**
     * The fare between two stops of the line: its fare plus the rate per km of the train type (the cheapest type when
     * none is given) along the line; null when a stop is not on it or the line runs no such type.
     */
    private Long fare(Rec line, String type, String a, String b) {
        List<String> ids = stopIds(line);
        int i = Math.min(ids.indexOf(a), ids.indexOf(b)), j = Math.max(ids.indexOf(a), ids.indexOf(b));
        List<Rec> types = filter(all("train"), t -> t.get("line").equals(line.get("id")));
        List<Rec> runs = filter(types, t -> type.isEmpty() || t.get("type").equals(type));
        if (i < 0 || i == j || (!types.isEmpty() && runs.isEmpty()))
            return null;
        double rate = runs.stream().mapToDouble(t -> Double.parseDouble(t.get("rate"))).min().orElse(0), m = 0;
        for (int k = i; k < j; k++)
            m += metres(new double[] { stop(ids.get(k)).lon, stop(ids.get(k)).lat }, stop(ids.get(k + 1)));
        return Math.round(Double.parseDouble(line.get("fare")) + rate * m / 1000);
    }

    private String flights(Map<String, String> q) {
        boolean arriving = q.getOrDefault("routetype", "").equalsIgnoreCase("A");
        String here = str(q, "StationID"), other = q.getOrDefault("otherstationid", "");
        return list(filter(all("flight"), f -> f.get(arriving ? "to" : "from").equals(here)
                && (other.isEmpty() || f.get(arriving ? "from" : "to").equals(other)) && within(q, "StartTime", "EndTime", mins(f.get("time")))),
                f -> row("Flight", "AirlineCompany", f.get("company"), "FlightNumber", f.get("number"), "DepartStationName",
                        stop(f.get("from")).get("name"), "ArriveStationName", stop(f.get("to")).get("name"), "ScheduleTime", f.get("time"),
                        "ActualTime", hhmm(mins(f.get("time")) + Integer.parseInt(f.get("delay"))), "Status",
                        f.get("delay").equals("0") ? "準時" : "延誤", "Terminal", f.get("terminal"), "Gate", f.get("gate")), "查無航班");
    }

    /** A transport reply: Code 1 with the Count and the records, or Code 0 with the message when there are none. */
    private static String reply(int count, CharSequence body, String none) {
        String head = "<q1:Result xmlns:q1=\"urn:transport-gateway\"><q1:Code>";
        if (count == 0)
            return head + "0</q1:Code>" + el("q1:Message", none) + "</q1:Result>";
        return head + "1</q1:Code><q1:Message>OK</q1:Message>" + el("q1:Count", count) + body + "</q1:Result>";
    }

    private static <T> String list(List<T> found, Function<T, String> row, String none) {
        StringBuilder sb = new StringBuilder();
        for (T t : found)
            sb.append(row.apply(t));
        return reply(found.size(), sb, none);
    }

    /** One record: q1:tag holding the q1: fields given as name, value pairs (a null value is left out). */
    private static String row(String tag, Object... fields) {
        StringBuilder sb = new StringBuilder("<q1:" + tag + ">");
        for (int i = 0; i < fields.length; i += 2)
            if (fields[i + 1] != null)
                sb.append(el("q1:" + fields[i], fields[i + 1]));
        return sb.append("</q1:" + tag + ">").toString();
    }

    private static <T> List<T> filter(List<T> all, Predicate<T> test) {
        List<T> out = new ArrayList<T>();
        for (T t : all)
            if (test.test(t))
                out.add(t);
        return out;
    }

    private static <T> T first(List<T> all, Predicate<T> test) {
        List<T> found = filter(all, test);
        return found.isEmpty() ? null : found.get(0);
    }

    private static boolean within(Map<String, String> q, String first, String last, int minutes) {
        String lo = q.getOrDefault(first.toLowerCase(), ""), hi = q.getOrDefault(last.toLowerCase(), "");
        return (lo.isEmpty() || minutes >= mins(lo)) && (hi.isEmpty() || minutes <= mins(hi));
    }

    private static int mins(String hhmm) {
        String[] t = hhmm.split(":");
        return Integer.parseInt(t[0]) * 60 + Integer.parseInt(t[1]);
    }

    private static String hhmm(int minutes) {
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    // ---- routing over the road graph

    private String route(Map<String, String> q) {
        String type = q.getOrDefault("type", "Best");
        String[] xs = str(q, "XList").split(";"), ys = str(q, "YList").split(";");
        if (xs.length != ys.length || xs.length < 2)
            return fail("XList and YList need the same number of points, at least two");
        boolean byTime = !type.equals("Shortest");
        boolean noFreeway = type.equals("NoFreeway");
        List<double[]> path = new ArrayList<double[]>();
        List<String> names = new ArrayList<String>();
        for (int i = 0; i + 1 < xs.length; i++) {
            double[] a = { Double.parseDouble(xs[i]), Double.parseDouble(ys[i]) };
            double[] b = { Double.parseDouble(xs[i + 1]), Double.parseDouble(ys[i + 1]) };
            if (!shortestPath(a, b, byTime, noFreeway, path, names))
                return fail("找不到路線");
        }
        // Steps: runs of edges along one road.
        StringBuilder roadsXml = new StringBuilder("<Roads>");
        double total = 0, seconds = 0, stepDist = 0;
        int stepStart = 0;
        for (int i = 0; i < names.size(); i++) {
            double d = metres(path.get(i), path.get(i + 1));
            total += d;
            seconds += d / (speedOf(names.get(i)) / 3.6);
            stepDist += d;
            if (i + 1 == names.size() || !names.get(i + 1).equals(names.get(i))) {
                String dir = stepStart == 0 ? "直走"
                        : direction(path.get(stepStart - 1), path.get(stepStart), path.get(stepStart + 1));
                roadsXml.append("<Road>").append(el("Name", names.get(i))).append(el("X", path.get(stepStart)[0]))
                        .append(el("Y", path.get(stepStart)[1])).append(el("Distance", Math.round(stepDist)))
                        .append(el("Direction", dir)).append("</Road>");
                stepStart = i + 1;
                stepDist = 0;
            }
        }
        StringBuilder pts = new StringBuilder();
        for (double[] p : path)
            pts.append(pts.length() == 0 ? "" : ";").append(p[0]).append(',').append(p[1]);
        return "<CML><Result><Code>1</Code><Message>OK</Message></Result><Summary>" + el("Type", type)
                + el("Distance", Math.round(total)) + el("Time", Math.max(1, Math.round(seconds / 60))) + "</Summary>"
                + el("Points", pts) + roadsXml + "</Roads></CML>";
    }

    private static String fail(String msg) {
        return "<CML><Result><Code>0</Code><Message>" + esc(msg) + "</Message></Result></CML>";
    }

    private double speedOf(String road) {
        for (Road r : roads)
            if (r.name.equals(road))
                return r.speed;
        return 30;
    }

    private static String key(double[] p) {
        return String.format("%.5f,%.5f", p[0], p[1]);
    }

    /** Appends the path from a to b (nodes and the road of each edge); false when b can't be reached. */
    private boolean shortestPath(double[] a, double[] b, boolean byTime, boolean noFreeway, List<double[]> path,
            List<String> names) {
        Map<String, double[]> nodes = new HashMap<String, double[]>();
        Map<String, List<Object[]>> edges = new HashMap<String, List<Object[]>>();
        for (Road r : roads) {
            if (noFreeway && r.speed >= 80)
                continue;
            for (int i = 0; i + 1 < r.pts.length; i++) {
                for (int k = 0; k < 2; k++) {
                    double[] from = r.pts[i + k], to = r.pts[i + 1 - k];
                    nodes.put(key(from), from);
                    double cost = metres(from, to) / (byTime ? r.speed / 3.6 : 1);
                    edges.computeIfAbsent(key(from), x -> new ArrayList<Object[]>()).add(new Object[] { key(to), cost, r.name });
                }
            }
        }
        String start = nearestNode(nodes, a), goal = nearestNode(nodes, b);
        if (start == null)
            return false;
        Map<String, Double> dist = new HashMap<String, Double>();
        Map<String, Object[]> prev = new HashMap<String, Object[]>();
        PriorityQueue<Object[]> queue = new PriorityQueue<Object[]>(Comparator.comparingDouble(o -> (Double) o[1]));
        dist.put(start, 0.0);
        queue.add(new Object[] { start, 0.0 });
        while (!queue.isEmpty()) {
            Object[] top = queue.poll();
            String n = (String) top[0];
            if ((Double) top[1] > dist.get(n))
                continue;
            if (n.equals(goal))
                break;
            for (Object[] e : edges.getOrDefault(n, List.of())) {
                double nd = dist.get(n) + (Double) e[1];
                if (nd < dist.getOrDefault((String) e[0], Double.MAX_VALUE)) {
                    dist.put((String) e[0], nd);
                    prev.put((String) e[0], new Object[] { n, e[2] });
                    queue.add(new Object[] { e[0], nd });
                }
            }
        }
        if (!dist.containsKey(goal))
            return false;
        List<double[]> legNodes = new ArrayList<double[]>();
        List<String> legNames = new ArrayList<String>();
        for (String n = goal; !n.equals(start); n = (String) prev.get(n)[0]) {
            legNodes.add(0, nodes.get(n));
            legNames.add(0, (String) prev.get(n)[1]);
        }
        if (path.isEmpty())
            path.add(nodes.get(start));
        path.addAll(legNodes);
        names.addAll(legNames);
        return true;
    }

    private static String nearestNode(Map<String, double[]> nodes, double[] p) {
        String best = null;
        double bd = Double.MAX_VALUE;
        for (Map.Entry<String, double[]> e : nodes.entrySet()) {
            double d = metres(p, e.getValue());
            if (d < bd) {
                bd = d;
                best = e.getKey();
            }
        }
        return best;
    }

    /** The turn at b coming from a and going to c, in the words the route gallery shows. */
    private static String direction(double[] a, double[] b, double[] c) {
        double h1 = Math.atan2(b[1] - a[1], (b[0] - a[0]) * Math.cos(Math.toRadians(b[1])));
        double h2 = Math.atan2(c[1] - b[1], (c[0] - b[0]) * Math.cos(Math.toRadians(b[1])));
        double turn = Math.toDegrees(h2 - h1);
        while (turn > 180)
            turn -= 360;
        while (turn <= -180)
            turn += 360;
        double t = Math.abs(turn);
        String side = turn > 0 ? "左" : "右";
        if (t < 20)
            return "直走";
        if (t < 60)
            return "偏" + side + "轉";
        if (t < 150)
            return side + "轉";
        return side + "迴轉";
    }

    // ---- tiles: a plain background with a border, so the grid shows

    private static byte[] tile(String path) throws IOException {
        boolean gif = path.endsWith(".gif");
        boolean traffic = path.contains("RealTimeTraffic");
        int size = gif ? 256 : 128;
        BufferedImage img = new BufferedImage(size, size, traffic ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(traffic ? new Color(0, 160, 0, 90) : new Color(0xF2EFE9));
        g.fillRect(0, 0, size, size);
        g.setColor(new Color(0xC8C2B8));
        g.drawRect(0, 0, size - 1, size - 1);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, gif ? "gif" : "png", out);
        return out.toByteArray();
    }

    // ---- helpers

    private static double metres(double[] a, Rec r) {
        return metres(a, new double[] { r.lon, r.lat });
    }

    /** Great-circle distance in metres between two lon/lat points. */
    static double metres(double[] a, double[] b) {
        double r = 6371008.8, la1 = Math.toRadians(a[1]), la2 = Math.toRadians(b[1]);
        double h = Math.pow(Math.sin((la2 - la1) / 2), 2)
                + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(Math.toRadians(b[0] - a[0]) / 2), 2);
        return 2 * r * Math.asin(Math.sqrt(h));
    }

    private static String el(String tag, Object text) {
        return "<" + tag + ">" + esc(String.valueOf(text)) + "</" + tag + ">";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
