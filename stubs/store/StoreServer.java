package store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the store server, on 127.0.0.1. Every answer is computed from the request and the
 * data files in stubs/store/data (packages, apps, banners, users) and the web UI in
 * stubs/store/www. Requests are JSON bodies POSTed as the app's RestClient sends them; every JSON
 * reply has "code": "200" on success, "400" for a body that is not JSON, "404" for what the data
 * lacks.
 *
 * <ul>
 * <li>POST /appcross/notice/versionChk {"resolution":"WxHxDPI"}: {"code","res_url","cur_version"}
 * from packages.json for that resolution; "404" when there is no package for it.</li>
 * <li>GET /res/RESOLUTION/VERSION/www.zip: the files of stubs/store/www zipped, with a
 * Content-Length.</li>
 * <li>POST /appcross/rank/freeForWidget and /appcross/hot/hotList {"free":"Y"|"N","rows":"N",
 * "cpage":"N"}: {"code","total","appList":[{app_id,title,price,category,seller,free_end_dt,rating,
 * package_name,icon_url}]}: the apps whose free flag matches, most downloaded first, page cpage of
 * rows.</li>
 * <li>POST /appcross/notice/banner {"resolution":"N"}: {"code","bannerList":[{banner_id,title,
 * link_url,img_url}]}, the image sized to that width.</li>
 * <li>POST /appcross/my/bestFriendList {"user_no","rows"}: {"code","friendList":[{user_no,
 * nick_name,phone,share_cnt,usr_img}]}: the user's friends, the most shared apps first, share_cnt
 * being the packages both app lists hold; "404" for an unknown user.</li>
 * <li>POST /appcross/my/myAppCUD {"user_no","cud_flag","first_upload","appInstalledDTO":[...]}:
 * C adds, U replaces, D removes by packagename, each kept app noting the cud_flag it came by; a C
 * with first_upload "true" starts the user's list afresh. {"code","count"} with the size of the
 * list.</li>
 * <li>GET /images/NAME.png?w=N: a PNG in one colour taken from NAME, N pixels wide (48 when
 * not given).</li>
 * </ul>
 */
public class StoreServer {
	private final HttpServer server;
	private final File dir;
	private final Map<String, Map<String, JSONObject>> appLists = new HashMap<String, Map<String, JSONObject>>();

	private StoreServer(int port, File dir) throws IOException, JSONException {
		this.dir = dir;
		for (JSONObject user : list("users.json")) {
			Map<String, JSONObject> apps = new LinkedHashMap<String, JSONObject>();
			JSONArray names = user.getJSONArray("apps");
			for (int i = 0; i < names.length(); i++) {
				apps.put(names.getString(i), new JSONObject().put("packagename", names.getString(i)));
			}
			appLists.put(user.getString("user_no"), apps);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		server.start();
	}

	/**
	 * Starts the server on port (0 takes a free one) with the data under dir.
	 */
	public static StoreServer start(int port, File dir) throws IOException, JSONException {
		return new StoreServer(port, dir);
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The app list the server holds for a user, keyed by package name.
	 */
	public synchronized Map<String, JSONObject> appList(String userNo) {
		Map<String, JSONObject> apps = appLists.get(userNo);
		return apps == null ? Collections.<String, JSONObject>emptyMap() : new LinkedHashMap<String, JSONObject>(apps);
	}

	private void serve(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.startsWith("/res/") && path.endsWith(".zip")) {
				send(exchange, 200, "application/zip", zip(new File(dir, "www")));
			} else if (path.startsWith("/images/") && path.endsWith(".png")) {
				String query = exchange.getRequestURI().getQuery();
				int width = query != null && query.startsWith("w=") ? Integer.parseInt(query.substring(2)) : 48;
				send(exchange, 200, "image/png", image(path.substring(8, path.length() - 4), width));
			} else {
				JSONObject request;
				try {
					request = new JSONObject(new String(read(exchange.getRequestBody()), "UTF-8"));
				} catch (JSONException e) {
					request = null;
				}
				JSONObject reply = request == null ? code("400") : answer(path, request, base(exchange));
				if (reply == null) {
					send(exchange, 404, "text/plain", ("no " + path).getBytes("UTF-8"));
				} else {
					send(exchange, 200, "application/json", reply.toString().getBytes("UTF-8"));
				}
			}
		} catch (JSONException e) {
			send(exchange, 500, "text/plain", e.toString().getBytes("UTF-8"));
		}
	}

	private JSONObject answer(String path, JSONObject request, String base) throws IOException, JSONException {
		if (path.equals("/appcross/notice/versionChk")) {
			String resolution = request.optString("resolution");
			for (JSONObject pkg : list("packages.json")) {
				if (pkg.getString("resolution").equals(resolution)) {
					int version = pkg.getInt("version");
					return code("200").put("cur_version", version)
							.put("res_url", base + "/res/" + resolution + "/" + version + "/www.zip");
				}
			}
			return code("404");
		} else if (path.equals("/appcross/rank/freeForWidget") || path.equals("/appcross/hot/hotList")) {
			List<JSONObject> apps = new ArrayList<JSONObject>();
			for (JSONObject app : list("apps.json")) {
				if (app.getString("free").equals(request.optString("free"))) {
					apps.add(app);
				}
			}
			Collections.sort(apps, new Comparator<JSONObject>() {
				public int compare(JSONObject a, JSONObject b) {
					return b.optInt("downloads") - a.optInt("downloads");
				}
			});
			int rows = Integer.parseInt(request.optString("rows", "10"));
			int from = (Integer.parseInt(request.optString("cpage", "1")) - 1) * rows;
			JSONArray appList = new JSONArray();
			for (int i = from; i < apps.size() && i < from + rows; i++) {
				JSONObject app = apps.get(i);
				JSONObject item = new JSONObject();
				for (String key : new String[] {"app_id", "title", "price", "category", "seller", "free_end_dt",
						"rating", "package_name"}) {
					item.put(key, app.getString(key));
				}
				appList.put(item.put("icon_url", base + "/images/" + app.getString("icon") + ".png"));
			}
			return code("200").put("total", apps.size()).put("appList", appList);
		} else if (path.equals("/appcross/notice/banner")) {
			JSONArray bannerList = new JSONArray();
			for (JSONObject banner : list("banners.json")) {
				bannerList.put(new JSONObject().put("banner_id", banner.getString("banner_id"))
						.put("title", banner.getString("title")).put("link_url", banner.getString("link_url"))
						.put("img_url", base + "/images/" + banner.getString("img") + ".png?w="
								+ Integer.parseInt(request.optString("resolution", "48"))));
			}
			return code("200").put("bannerList", bannerList);
		} else if (path.equals("/appcross/my/bestFriendList")) {
			return friends(request.optString("user_no"), Integer.parseInt(request.optString("rows", "20")), base);
		} else if (path.equals("/appcross/my/myAppCUD")) {
			return cud(request);
		}
		return null;
	}

	private synchronized JSONObject friends(String userNo, int rows, String base) throws IOException, JSONException {
		Map<String, JSONObject> users = new HashMap<String, JSONObject>();
		for (JSONObject user : list("users.json")) {
			users.put(user.getString("user_no"), user);
		}
		JSONObject user = users.get(userNo);
		if (user == null) {
			return code("404");
		}
		List<JSONObject> friends = new ArrayList<JSONObject>();
		JSONArray friendNos = user.getJSONArray("friends");
		for (int i = 0; i < friendNos.length(); i++) {
			JSONObject friend = users.get(friendNos.getString(i));
			int shared = 0;
			for (String pkg : appLists.get(friend.getString("user_no")).keySet()) {
				if (appLists.get(userNo).containsKey(pkg)) {
					shared++;
				}
			}
			friends.add(new JSONObject().put("user_no", friend.getString("user_no"))
					.put("nick_name", friend.getString("nick_name")).put("phone", friend.getString("phone"))
					.put("share_cnt", Integer.toString(shared))
					.put("usr_img", base + "/images/" + friend.getString("usr_img") + ".png"));
		}
		Collections.sort(friends, new Comparator<JSONObject>() {
			public int compare(JSONObject a, JSONObject b) {
				return Integer.parseInt(b.optString("share_cnt")) - Integer.parseInt(a.optString("share_cnt"));
			}
		});
		JSONArray friendList = new JSONArray();
		for (int i = 0; i < friends.size() && i < rows; i++) {
			friendList.put(friends.get(i));
		}
		return code("200").put("friendList", friendList);
	}

	private synchronized JSONObject cud(JSONObject request) throws JSONException {
		String userNo = request.getString("user_no");
		String flag = request.getString("cud_flag");
		Map<String, JSONObject> apps = appLists.get(userNo);
		if (apps == null || ("C".equals(flag) && "true".equals(request.optString("first_upload")))) {
			apps = new LinkedHashMap<String, JSONObject>();
			appLists.put(userNo, apps);
		}
		JSONArray dto = request.optJSONArray("appInstalledDTO");
		for (int i = 0; dto != null && i < dto.length(); i++) {
			JSONObject app = dto.getJSONObject(i);
			String pkg = app.getString("packagename");
			if ("D".equals(flag)) {
				apps.remove(pkg);
			} else if ("C".equals(flag) || "U".equals(flag)) {
				apps.put(pkg, app.put("cud_flag", flag));
			} else {
				return code("400");
			}
		}
		return code("200").put("count", apps.size());
	}

	private List<JSONObject> list(String name) throws IOException, JSONException {
		JSONArray array = new JSONArray(new String(Files.readAllBytes(new File(dir, "data/" + name).toPath()), "UTF-8"));
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			items.add(array.getJSONObject(i));
		}
		return items;
	}

	private static JSONObject code(String code) throws JSONException {
		return new JSONObject().put("code", code);
	}

	private static String base(HttpExchange exchange) {
		return "http://" + exchange.getRequestHeaders().getFirst("Host");
	}

	private static byte[] zip(File www) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		for (File file : www.listFiles()) {
			zip.putNextEntry(new ZipEntry(file.getName()));
			InputStream in = new FileInputStream(file);
			zip.write(read(in));
			in.close();
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}

	private static byte[] image(String name, int width) throws IOException {
		BufferedImage image = new BufferedImage(width, 48, BufferedImage.TYPE_INT_RGB);
		Color color = new Color(Color.HSBtoRGB((name.hashCode() & 0xff) / 255f, 0.6f, 0.9f));
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < width; x++) {
				image.setRGB(x, y, color.getRGB());
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int size;
		while ((size = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, size);
		}
		return bytes.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
