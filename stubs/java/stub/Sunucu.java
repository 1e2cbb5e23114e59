package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONObject;

/**
 * Stand-in for the app's server (mobil_api.php), which can't be had here: a small HTTPS server on this machine
 * that serves the actions the app calls, with state kept in {@link Veri}. Start alone with
 * {@code java ... stub.Sunucu [port]}; the tests start it through {@link #baslat(int)}.
 * System properties: stub.anahtarlik (PKCS12 key store, default target/stub-tls.p12), stub.parola (its
 * password, default "degistir"), stub.veri (seed folder, default stubs/veri).
 */
public final class Sunucu {
    public final Veri veri;
    private final Map<String, Islem> islemler = new HashMap<>();
    private HttpsServer http;

    private Sunucu() {
        veri = new Veri(Path.of(System.getProperty("stub.veri", "stubs/veri")));
        AlanOturum.kaydet(islemler);
        AlanAna.kaydet(islemler);
        AlanServis.kaydet(islemler);
        AlanSatis.kaydet(islemler);
        AlanOfis.kaydet(islemler);
        AlanSaha.kaydet(islemler);
        AlanSahaIs.kaydet(islemler);
        AlanYonetim.kaydet(islemler);
        AlanMusteri.kaydet(islemler);
    }

    /** Starts on 127.0.0.1 at this port (0: a free one). */
    public static Sunucu baslat(int port) throws Exception {
        Sunucu s = new Sunucu();
        char[] parola = System.getProperty("stub.parola", "degistir").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.anahtarlik", "target/stub-tls.p12"))) {
            ks.load(in, parola);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, parola);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        s.http = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.http.createContext("/", s::karsila);
        s.http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-sunucu");
            t.setDaemon(true);
            return t;
        }));
        s.http.start();
        return s;
    }

    public String adres() {
        return "https://127.0.0.1:" + http.getAddress().getPort();
    }

    public void durdur() {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        Sunucu s = baslat(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Stand-in server at " + s.adres() + "/mobil_api.php");
    }

    private void karsila(HttpExchange x) {
        int kod = 200;
        byte[] cevap;
        String tur = "application/json; charset=utf-8";
        try {
            Istek r = oku(x);
            Islem is = r.a == null ? null : islemler.get(r.a);
            if (!x.getRequestURI().getPath().endsWith("/mobil_api.php") || is == null)
                throw new Hata(404, "Bilinmeyen işlem: " + r.a);
            if (!r.a.equals("giris") && !r.a.equals("sayfa") && !r.a.equals("belge_dosya")) r.hesap = oturum(r.anahtar);
            JSONObject j = is.yap(r);
            if (r.hamVeri != null) {
                cevap = r.hamVeri;
                tur = r.hamTur;
            } else {
                cevap = (j == null ? new JSONObject() : j).put("ok", true).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Hata h) {
            kod = h.kod;
            cevap = h.govde.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            kod = 500;
            cevap = new Hata(500, "Sunucu hatası: " + e).govde.toString().getBytes(StandardCharsets.UTF_8);
        }
        try {
            x.getResponseHeaders().set("Content-Type", tur);
            x.sendResponseHeaders(kod, cevap.length);
            x.getResponseBody().write(cevap);
        } catch (Exception ignored) {
            // the app gave up on this request
        } finally {
            x.close();
        }
    }

    /** The account of a session key, or 401. */
    private JSONObject oturum(String anahtar) {
        if (anahtar != null)
            for (JSONObject o : veri.satirlar("oturumlar"))
                if (anahtar.equals(o.optString("anahtar"))) {
                    JSONObject h = veri.bul("hesaplar", o.optInt("hesap_id"));
                    if (h != null) return h;
                }
        throw new Hata(401, "Oturum süresi doldu, yeniden giriş yapın.");
    }

    private Istek oku(HttpExchange x) throws Exception {
        Istek r = new Istek();
        r.sunucu = this;
        r.yontem = x.getRequestMethod();
        String q = x.getRequestURI().getRawQuery();
        if (q != null) formOku(q, r.p);
        r.a = r.p.get("a");
        String auth = x.getRequestHeaders().getFirst("Authorization");
        r.anahtar = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim()
            : x.getRequestHeaders().getFirst("X-Api-Key");
        byte[] govde = x.getRequestBody().readAllBytes();
        String ct = x.getRequestHeaders().getFirst("Content-Type");
        if (ct == null || govde.length == 0) return r;
        if (ct.startsWith("application/x-www-form-urlencoded")) {
            formOku(new String(govde, StandardCharsets.UTF_8), r.p);
        } else if (ct.startsWith("application/json")) {
            r.govde = new JSONObject(new String(govde, StandardCharsets.UTF_8));
            for (String k : r.govde.keySet()) r.p.put(k, String.valueOf(r.govde.get(k)));
        } else if (ct.startsWith("multipart/form-data")) {
            cokParcaliOku(govde, "--" + ct.substring(ct.indexOf("boundary=") + 9).replace("\"", ""), r);
        }
        if (r.p.get("a") != null) r.a = r.p.get("a");
        return r;
    }

    private static void formOku(String s, Map<String, String> p) {
        for (String parca : s.split("&")) {
            if (parca.isEmpty()) continue;
            int e = parca.indexOf('=');
            String k = e < 0 ? parca : parca.substring(0, e), v = e < 0 ? "" : parca.substring(e + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void cokParcaliOku(byte[] b, String sinir, Istek r) {
        byte[] ayrac = ("\r\n" + sinir).getBytes(StandardCharsets.ISO_8859_1);
        int i = bul(b, sinir.getBytes(StandardCharsets.ISO_8859_1), 0) + sinir.length() + 2;
        while (i > sinir.length() + 1 && i < b.length) {
            int basSon = bul(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), i);
            int son = bul(b, ayrac, basSon);
            if (basSon < 0 || son < 0) break;
            String baslik = new String(b, i, basSon - i, StandardCharsets.UTF_8);
            ByteArrayOutputStream icerik = new ByteArrayOutputStream();
            icerik.write(b, basSon + 4, son - basSon - 4);
            String ad = deger(baslik, "name=\""), dosyaAd = deger(baslik, "filename=\"");
            if (dosyaAd == null) {
                r.p.put(ad, icerik.toString(StandardCharsets.UTF_8));
            } else {
                String tur = "application/octet-stream";
                for (String satir : baslik.split("\r\n"))
                    if (satir.toLowerCase().startsWith("content-type:")) tur = satir.substring(13).trim();
                Dosya d = new Dosya(dosyaAd, tur, icerik.toByteArray());
                r.dosyalar.put(ad, d);
                r.tumDosyalar.add(d);
            }
            i = son + ayrac.length + 2;
        }
    }

    private static String deger(String baslik, String anahtar) {
        for (int i = baslik.indexOf(anahtar); i >= 0; i = baslik.indexOf(anahtar, i + 1)) {
            if (i > 0 && Character.isLetter(baslik.charAt(i - 1))) continue;
            int s = i + anahtar.length();
            return baslik.substring(s, baslik.indexOf('"', s));
        }
        return null;
    }

    private static int bul(byte[] b, byte[] aranan, int bas) {
        if (bas < 0) return -1;
        dis:
        for (int i = bas; i <= b.length - aranan.length; i++) {
            for (int j = 0; j < aranan.length; j++) if (b[i + j] != aranan[j]) continue dis;
            return i;
        }
        return -1;
    }
}
