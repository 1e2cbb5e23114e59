package stub;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/** Office-staff home (MainActivity) and the background work: service list, code lookup, update check,
 *  call forwarding, location, work notifications (long poll), push token, Bilgilerim probe. */
public final class AlanAna {
    private AlanAna() {}

    static final int ADET = 10;
    static final Locale TR = Locale.forLanguageTag("tr-TR");

    public static void kaydet(Map<String, Islem> m) {
        // The session replies carry the firm's push settings (fcm block) to staff accounts.
        for (String ad : List.of("giris", "ben")) {
            Islem onceki = m.get(ad);
            if (onceki != null) m.put(ad, r -> fcmEkle(r, onceki.yap(r)));
        }
        m.put("servisler", AlanAna::servisler);
        m.put("bul", AlanAna::bul);
        m.put("surum", r -> {
            List<JSONObject> l = r.veri().satirlar("surumler");
            JSONObject s = l.isEmpty() ? new JSONObject() : l.get(l.size() - 1);
            return new JSONObject().put("kod", s.optInt("kod")).put("ad", s.optString("ad"))
                .put("url", s.optString("url")).put("notlar", s.optString("notlar")).put("zorunlu", s.optBoolean("zorunlu"));
        });
        m.put("cagri", AlanAna::cagri);
        m.put("konum", r -> {
            if (!"kullanici".equals(r.hesap.optString("tip"))) throw new Hata(403, "Konum paylaşımı ofis hesapları içindir.");
            r.veri().ekle("konumlar", new JSONObject().put("hesap_id", r.hesap.optInt("id"))
                .put("lat", r.d("lat")).put("lng", r.d("lng")).put("dogruluk", r.i("dogruluk"))
                .put("hiz", r.s("hiz")).put("pil", r.s("pil")).put("zaman", LocalDateTime.now().toString()));
            return new JSONObject();
        });
        m.put("bildirim", AlanAna::bildirim);
        m.put("fcm_kayit", r -> {
            JSONArray t = r.veri().tablo("cihazlar_fcm");
            synchronized (r.veri()) {
                for (int i = t.length() - 1; i >= 0; i--)
                    if (r.s("cihaz_id").equals(t.getJSONObject(i).optString("cihaz_id"))) t.remove(i);
            }
            if (!r.s("token").isEmpty())
                r.veri().ekle("cihazlar_fcm", new JSONObject().put("hesap_id", r.hesap.optInt("id"))
                    .put("token", r.s("token")).put("cihaz_id", r.s("cihaz_id")).put("platform", r.s("platform")));
            return new JSONObject();
        });
        m.put("bilgilerim", r -> {
            JSONArray k = r.hesap.optJSONArray("kutular");
            if (k != null) for (int i = 0; i < k.length(); i++)
                if ("bilgilerim".equals(k.getJSONObject(i).optString("kod"))) return new JSONObject();
            throw new Hata(403, "Bu hesapta Bilgilerim bölümü açık değil.");
        });
    }

    static JSONObject fcmEkle(Istek r, JSONObject j) throws Exception {
        JSONObject f = r.veri().bul("firmalar", j.optJSONObject("firma") == null ? 0 : j.getJSONObject("firma").optInt("id"));
        if (f != null && f.optJSONObject("fcm") != null && !"musteri".equals(j.optString("tip"))) j.put("fcm", f.getJSONObject("fcm"));
        return j;
    }

    /** A work notification for an account; the next bildirim poll (or push) hands it over once. */
    public static JSONObject bildir(Veri v, int hesapId, String baslik, String metin, int servisId, String tur, int kayitId) throws Exception {
        return v.ekle("bildirimler", new JSONObject().put("hesap_id", hesapId).put("baslik", baslik).put("metin", metin)
            .put("servis_id", servisId).put("tur", tur).put("kayit_id", kayitId).put("iletildi", false));
    }

    static String kucuk(String s) { return s == null ? "" : s.toLowerCase(TR); }

    static boolean benim(Istek r, JSONObject s) { return s.optInt("kullanici_id") == r.hesap.optInt("id"); }

    /** Staff list: kapsam tum|benim, q over the record's texts, pages of ADET; page 1 carries the header counts. */
    static JSONObject servisler(Istek r) throws Exception {
        if (!"kullanici".equals(r.hesap.optString("tip"))) throw new Hata(403, "Bu liste ofis hesapları içindir.");
        boolean benim = "benim".equals(r.s("kapsam"));
        String q = kucuk(r.s("q").trim());
        List<JSONObject> kapsam = new ArrayList<>(), uyan = new ArrayList<>();
        for (JSONObject s : r.veri().satirlar("servisler")) {
            if (benim && !benim(r, s)) continue;
            kapsam.add(s);
            String metin = kucuk(String.join(" ", s.optString("fis_no"), s.optString("cari"), s.optString("cihaz"),
                s.optString("seri_no"), s.optString("ariza"), s.optString("barkod")));
            if (q.isEmpty() || metin.contains(q)) uyan.add(s);
        }
        uyan.sort((a, b) -> Integer.compare(b.optInt("id"), a.optInt("id")));
        int sayfa = Math.max(1, r.i("sayfa"));
        JSONArray l = new JSONArray();
        for (int i = (sayfa - 1) * ADET; i < Math.min(uyan.size(), sayfa * ADET); i++) l.put(uyan.get(i));
        JSONObject j = new JSONObject().put("kayitlar", l).put("devami", sayfa * ADET < uyan.size()).put("toplam", uyan.size());
        if (sayfa == 1) {
            String bugun = LocalDate.now().toString();
            int acik = 0, acil = 0, gecikti = 0, randevu = 0, teslim = 0;
            for (JSONObject s : kapsam) {
                if (s.optBoolean("kapali")) continue;
                acik++;
                if ("Acil".equals(s.optString("oncelik"))) acil++;
                if (s.optBoolean("gecikti")) gecikti++;
                if (s.optString("randevu").startsWith(bugun)) randevu++;
                if (s.optBoolean("hazir")) teslim++;
            }
            j.put("sayilar", new JSONObject().put("acik", acik).put("acil", acil).put("gecikti", gecikti)
                .put("randevu", randevu).put("teslim", teslim));
            for (JSONObject h : r.veri().satirlar("hedefler"))
                if (h.optInt("hesap_id") == r.hesap.optInt("id") && h.optInt("adet") > 0) {
                    int tamam = 0;
                    for (JSONObject s : r.veri().satirlar("servisler")) if (benim(r, s) && s.optBoolean("kapali")) tamam++;
                    j.put("hedef", new JSONObject().put("yuzde", Math.min(100, tamam * 100 / h.optInt("adet")))
                        .put("metin", "Aylık hedef: " + tamam + " / " + h.optInt("adet") + " kapanış"));
                }
        }
        return j;
    }

    /** A scanned or typed code: fiş no, barcode or serial number. */
    static JSONObject bul(Istek r) throws Exception {
        String kod = r.s("kod").trim();
        if (kod.isEmpty()) throw new Hata(422, "Kod boş.");
        JSONArray l = new JSONArray();
        for (JSONObject s : r.veri().satirlar("servisler"))
            if (kod.equalsIgnoreCase(s.optString("fis_no")) || kod.equals(s.optString("barkod")) || kod.equalsIgnoreCase(s.optString("seri_no")))
                l.put(new JSONObject().put("id", s.optInt("id")).put("fis_no", s.optString("fis_no"))
                    .put("cari", s.optString("cari")).put("kapali", s.optBoolean("kapali")));
        return new JSONObject().put("kayitlar", l);
    }

    /** A ringing call (or the test call) for the user's web panel; the caller is matched by phone. */
    static JSONObject cagri(Istek r) throws Exception {
        String tel = r.s("tel").replaceAll("[^0-9]", "");
        if (tel.isEmpty()) throw new Hata(422, "Telefon numarası yok.");
        String son10 = tel.length() > 10 ? tel.substring(tel.length() - 10) : tel;
        String cari = "";
        for (JSONObject c : r.veri().satirlar("cariler")) {
            String g = c.optString("gsm").replaceAll("[^0-9]", "");
            if (!g.isEmpty() && g.endsWith(son10)) { cari = c.optString("ad"); break; }
        }
        r.veri().ekle("cagrilar", new JSONObject().put("hesap_id", r.hesap.optInt("id")).put("tel", r.s("tel"))
            .put("kaynak", r.s("kaynak")).put("cari", cari).put("zaman", LocalDateTime.now().toString()));
        return new JSONObject().put("cari", cari);
    }

    /** Pending work notifications of this account, handed over once; with none, held up to `bekle` seconds. */
    static JSONObject bildirim(Istek r) throws Exception {
        Veri v = r.veri();
        int ben = r.hesap.optInt("id");
        long son = System.currentTimeMillis() + Math.min(60, Math.max(0, r.i("bekle"))) * 1000L;
        while (true) {
            JSONArray l = new JSONArray();
            synchronized (v) {
                // A record someone else assigned to this account becomes a notification once.
                for (JSONObject s : v.satirlar("servisler"))
                    if (s.optInt("kullanici_id") == ben && s.optInt("atayan_id") > 0 && s.optInt("atayan_id") != ben
                        && !s.optBoolean("atama_bildirildi")) {
                        s.put("atama_bildirildi", true);
                        bildir(v, ben, "Servis kaydı size atandı", s.optString("fis_no") + " · " + s.optString("cari")
                            + "\n" + s.optString("cihaz") + " · " + s.optString("ariza"), s.optInt("id"), "servis_atama", s.optInt("id"));
                    }
                for (JSONObject b : v.satirlar("bildirimler"))
                    if (b.optInt("hesap_id") == ben && !b.optBoolean("iletildi")) {
                        b.put("iletildi", true);
                        l.put(new JSONObject().put("id", b.optInt("id")).put("baslik", b.optString("baslik"))
                            .put("metin", b.optString("metin")).put("servis_id", b.optInt("servis_id"))
                            .put("tur", b.optString("tur")).put("kayit_id", b.optInt("kayit_id")));
                    }
            }
            if (l.length() > 0 || System.currentTimeMillis() >= son || !oturumVar(v, r.anahtar))
                return new JSONObject().put("bildirimler", l);
            Thread.sleep(200);
        }
    }

    /** The key still opens a session (a held poll ends quietly once it does not). */
    static boolean oturumVar(Veri v, String anahtar) {
        for (JSONObject o : v.satirlar("oturumlar")) if (o.optString("anahtar").equals(anahtar)) return true;
        return false;
    }
}
