package stub;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONObject;

/** Session actions: giris (with account choice and two-step code), ben, ozet, cikis. */
public final class AlanOturum {
    private AlanOturum() {}

    private static final SecureRandom RASTGELE = new SecureRandom();

    public static void kaydet(Map<String, Islem> m) {
        m.put("giris", AlanOturum::giris);
        m.put("ben", r -> ben(r.veri(), r.hesap));
        m.put("ozet", AlanOturum::ozet);
        m.put("cikis", r -> {
            JSONArray t = r.veri().tablo("oturumlar");
            for (int i = t.length() - 1; i >= 0; i--)
                if (r.anahtar.equals(t.getJSONObject(i).optString("anahtar"))) t.remove(i);
            return new JSONObject();
        });
    }

    private static JSONObject giris(Istek r) throws Exception {
        String kimlik = r.s("kimlik").trim().toLowerCase(Locale.ROOT);
        List<JSONObject> uyan = new ArrayList<>();
        for (JSONObject h : r.veri().satirlar("hesaplar"))
            if ((kimlik.equals(h.optString("eposta")) || kimlik.equals(h.optString("telefon")))
                && r.s("sifre").equals(h.optString("sifre"))) uyan.add(h);
        // 403, not 401: the JDK's HttpURLConnection (the tests' host) cannot read a 401 answer to a streamed POST
        if (uyan.isEmpty()) throw new Hata(403, "Telefon / e-posta veya şifre hatalı.");
        JSONObject h = uyan.get(0);
        if (uyan.size() > 1) {
            h = null;
            for (JSONObject x : uyan) if (r.s("secim").equals("h" + x.optInt("id"))) h = x;
            if (h == null) {
                JSONArray l = new JSONArray();
                for (JSONObject x : uyan)
                    l.put(new JSONObject().put("", x.optString("ad")).put("aciklama", x.optString("tip"))
                        .put("firma", firma(r.veri(), x).optString("ad")).put("secim", "h" + x.optInt("id")));
                throw new Hata(409, new JSONObject().put("hesap_sec", true)
                    .put("mesaj", "Bu bilgilerle birden fazla hesap var.").put("hesaplar", l));
            }
        }
        String sir = h.optString("iki_adim");
        if (!sir.isEmpty() && !kodGecerli(sir, r.s(""), System.currentTimeMillis() / 1000))
            throw new Hata(403, new JSONObject().put("", true).put("mesaj", "Doğrulama kodu hatalı."));
        String anahtar = HexFormat.of().formatHex(RASTGELE.generateSeed(16));
        r.veri().ekle("oturumlar", new JSONObject().put("anahtar", anahtar).put("hesap_id", h.optInt("id"))
            .put("cihaz", r.s("")));
        return ben(r.veri(), h).put("anahtar", anahtar);
    }

    private static JSONObject firma(Veri v, JSONObject h) {
        JSONObject f = v.bul("firmalar", h.optInt("firma_id"));
        return f == null ? new JSONObject() : f;
    }

    static JSONObject ben(Veri v, JSONObject h) throws Exception {
        String tip = h.optString("tip");
        JSONObject kisi = new JSONObject().put("id", h.optInt("id")).put("ad", h.optString("ad"));
        if (tip.equals("personel")) kisi.put("gorev", h.optString("gorev"));
        if (tip.equals("musteri")) kisi.put("id", h.optInt("cari_id")).put("unvan", h.optString("unvan"));
        JSONObject f = firma(v, h);
        return new JSONObject().put("tip", tip).put(tip, kisi)
            .put("firma", new JSONObject().put("id", f.optInt("id")).put("ad", f.optString("ad")))
            .put("ekran", new JSONObject().put("ad", h.optString("ad"))
                .put("kutular", h.optJSONArray("kutular") == null ? new JSONArray() : h.getJSONArray("kutular")));
    }

    /** The customer's summary card, counted from what is stored for its cari. */
    private static JSONObject ozet(Istek r) throws Exception {
        if (!r.hesap.optString("tip").equals("musteri")) throw new Hata(403, "Bu işlem müşteri hesabı içindir.");
        Veri v = r.veri();
        int cari = r.hesap.optInt("cari_id");
        double bakiye = 0;
        for (JSONObject x : v.satirlar("cari_hareketler"))
            if (x.optInt("cari_id") == cari) bakiye += x.optDouble("borc", 0) - x.optDouble("alacak", 0);
        int acikFatura = 0, hazir = 0, teklif = 0;
        for (JSONObject x : v.satirlar("faturalar"))
            if (x.optInt("cari_id") == cari && x.optDouble("tutar", 0) - x.optDouble("odenen", 0) > 0.009) acikFatura++;
        JSONArray acik = new JSONArray();
        for (JSONObject x : v.satirlar("servisler"))
            if (x.optInt("cari_id") == cari && !x.optBoolean("kapali")) {
                acik.put(new JSONObject().put("id", x.optInt("id")).put("fis_no", x.optString("fis_no")));
                if (x.optBoolean("hazir")) hazir++;
            }
        for (JSONObject x : v.satirlar("teklifler"))
            if (x.optInt("cari_id") == cari && x.optString("durum").equals("bekliyor")) teklif++;
        return new JSONObject().put("bakiye", Math.round(bakiye * 100) / 100.0).put("bakiye_metin", tl(bakiye))
            .put("acik_servis", acik).put("hazir", hazir).put("acik_fatura", acikFatura)
            .put("bekleyen_teklif", teklif)
            .put("iletisim", new JSONObject().put("telefon", firma(v, r.hesap).optString("telefon")));
    }

    /** Turkish money text, e.g. 1.234,50 ₺. */
    public static String tl(double d) {
        return String.format(Locale.forLanguageTag("tr-TR"), "%,.2f ₺", d);
    }

    /** RFC 6238 code (30 s steps, 6 digits, HMAC-SHA1) of a Base32 secret; the step before and after count too. */
    static boolean kodGecerli(String sir, String kod, long saniye) throws Exception {
        for (int k = -1; k <= 1; k++) if (totp(sir, saniye / 30 + k).equals(kod)) return true;
        return false;
    }

    public static String totp(String base32, long adim) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(base32Coz(base32), "HmacSHA1"));
        byte[] h = mac.doFinal(java.nio.ByteBuffer.allocate(8).putLong(adim).array());
        int o = h[h.length - 1] & 0xf;
        int n = ((h[o] & 0x7f) << 24 | (h[o + 1] & 0xff) << 16 | (h[o + 2] & 0xff) << 8 | (h[o + 3] & 0xff)) % 1_000_000;
        return String.format("%06d", n);
    }

    private static byte[] base32Coz(String s) {
        String abc = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        int tampon = 0, bit = 0;
        for (char c : s.toUpperCase(Locale.ROOT).toCharArray()) {
            int v = abc.indexOf(c);
            if (v < 0) continue;
            tampon = tampon << 5 | v;
            bit += 5;
            if (bit >= 8) {
                b.write(tampon >> (bit - 8) & 0xff);
                bit -= 8;
            }
        }
        return b.toByteArray();
    }
}
