package stub;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/** Office staff screens: stock count (sayim*), stock lookup, route and "on my way", field map, inbox,
 *  approvals, team status, my performance. Stock cards (stoklar, depolar) and service records (servisler)
 *  are the shared tables; counts, inbox, approvals and address coordinates are kept here. */
public final class AlanOfis {
    private AlanOfis() {}

    static final Locale TR = Locale.forLanguageTag("tr-TR");
    static final DateTimeFormatter ZAMAN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    static final DateTimeFormatter SAAT = DateTimeFormatter.ofPattern("HH:mm");
    static final DateTimeFormatter GUN_SAAT = DateTimeFormatter.ofPattern("dd.MM HH:mm");

    public static void kaydet(Map<String, Islem> m) {
        m.put("sayim", r -> durum(r, sayim(r), null));
        m.put("sayim_okut", AlanOfis::sayimOkut);
        m.put("sayim_yaz", AlanOfis::sayimYaz);
        m.put("sayim_ara", AlanOfis::sayimAra);
        m.put("sayim_kalan", r -> {
            JSONObject s = sayim(r);
            JSONArray l = new JSONArray();
            for (JSONObject k : kalemler(r, s)) if (!k.optBoolean("sayildi")) l.put(kalem(r, k.optInt("stok_id"), k));
            return o("kayitlar", l);
        });
        m.put("stok_sorgu", AlanOfis::stokSorgu);
        m.put("rota", AlanOfis::rota);
        m.put("yolda", AlanOfis::yolda);
        m.put("saha_harita", AlanOfis::sahaHarita);
        m.put("adres_konum", r -> {
            if (r.s("adres").isBlank() || !sayi(r.s("lat")) || !sayi(r.s("lng"))) throw new Hata(400, "Adres ve koordinat gerekli.");
            JSONArray t = r.veri().tablo("adres_konumlar");
            synchronized (r.veri()) {
                for (int i = t.length() - 1; i >= 0; i--) if (r.s("adres").equals(t.getJSONObject(i).optString("adres"))) t.remove(i);
            }
            r.veri().ekle("adres_konumlar", o("adres", r.s("adres"), "lat", r.d("lat"), "lng", r.d("lng"), "yaklasik", r.s("yaklasik").equals("1")));
            return new JSONObject();
        });
        m.put("gelen", AlanOfis::gelen);
        m.put("gelen_ac", AlanOfis::gelenAc);
        m.put("onaylar", r -> {
            JSONArray l = new JSONArray();
            for (JSONObject x : r.veri().satirlar("onaylar"))
                if (x.optString("durum").equals("bekliyor"))
                    l.put(o("tur", x.optString("tur"), "id", x.optInt("id"), "renk", x.optString("renk"), "baslik", x.optString("baslik"),
                        "alt", x.optString("alt"), "onay", x.optString("onay"), "red", x.optString("red")));
            return o("kayitlar", l);
        });
        m.put("onay_isle", AlanOfis::onayIsle);
        m.put("ekip", AlanOfis::ekip);
        m.put("performans", AlanOfis::performans);
    }

    static JSONObject o(Object... kv) throws Exception {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
        return j;
    }

    static boolean sayi(String s) {
        try { Double.parseDouble(s.trim()); return true; } catch (NumberFormatException e) { return false; }
    }

    static String tl(double v) { return String.format(TR, "%,.2f ₺", v); }

    static String simdi() { return LocalDateTime.now().format(ZAMAN); }

    static LocalDateTime zaman(String s) {
        try { return LocalDateTime.parse(s.trim(), ZAMAN); } catch (Exception e) {
            try { return LocalDateTime.parse(s.trim()); } catch (Exception e2) { return null; }
        }
    }

    // ---- Stock count ------------------------------------------------------------------------------

    /** The count asked for (id), or the open one when id is 0. */
    static JSONObject sayim(Istek r) throws Exception {
        JSONObject s = null;
        if (r.i("id") > 0) s = r.veri().bul("sayimlar", r.i("id"));
        else for (JSONObject x : r.veri().satirlar("sayimlar")) if (x.optString("durum").equals("acik")) s = x;
        if (s == null) throw new Hata(404, "Açık sayım yok. Sayımı web panelinden başlatın.");
        if (!s.optString("durum").equals("acik")) throw new Hata(409, "Bu sayım kapatılmış.");
        return s;
    }

    static List<JSONObject> kalemler(Istek r, JSONObject s) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject k : r.veri().satirlar("sayim_kalemleri")) if (k.optInt("sayim_id") == s.optInt("id")) l.add(k);
        return l;
    }

    /** A count line as the app lists it: the stock card's name and codes with what is counted. */
    static JSONObject kalem(Istek r, int stokId, JSONObject k) throws Exception {
        JSONObject st = r.veri().bul("stoklar", stokId);
        if (st == null) st = new JSONObject();
        return o("stok_id", stokId, "ad", st.optString("ad"), "kod", st.optString("kod"), "barkod", st.optString("barkod"),
            "beklenen", k == null ? 0 : k.optInt("beklenen"), "sayilan", k == null ? 0 : k.optInt("sayilan"),
            "sayildi", k != null && k.optBoolean("sayildi"));
    }

    /** The whole state of a count, the reply of every sayim action. */
    static JSONObject durum(Istek r, JSONObject s, JSONObject son) throws Exception {
        JSONArray l = new JSONArray();
        int sayilan = 0, adet = 0;
        for (JSONObject k : kalemler(r, s)) {
            l.put(kalem(r, k.optInt("stok_id"), k));
            if (k.optBoolean("sayildi")) sayilan++;
            adet += k.optInt("sayilan");
        }
        JSONObject j = o("id", s.optInt("id"), "ad", s.optString("ad"), "toplam", l.length(), "sayilan", sayilan, "adet", adet, "kalemler", l);
        if (son != null) j.put("son", kalem(r, son.optInt("stok_id"), son));
        return j;
    }

    /** The count line of this stock card, added to the count when it was not in it. */
    static JSONObject satir(Istek r, JSONObject s, int stokId) throws Exception {
        for (JSONObject k : kalemler(r, s)) if (k.optInt("stok_id") == stokId) return k;
        return r.veri().ekle("sayim_kalemleri", o("sayim_id", s.optInt("id"), "stok_id", stokId, "beklenen", 0, "sayilan", 0, "sayildi", false));
    }

    static JSONObject stokKod(Istek r, String kod) {
        for (JSONObject x : r.veri().satirlar("stoklar")) {
            JSONObject sb = x.optJSONObject("secenek_barkod");
            if (kod.equals(x.optString("barkod")) || kod.equalsIgnoreCase(x.optString("kod")) || (sb != null && sb.has(kod))) return x;
        }
        return null;
    }

    static JSONObject sayimOkut(Istek r) throws Exception {
        JSONObject s = sayim(r);
        String kod = r.s("kod").trim();
        JSONObject st = kod.isEmpty() ? null : stokKod(r, kod);
        if (st == null) throw new Hata(404, o("bulunamadi", true, "mesaj", "Bu koda ait ürün yok: " + kod));
        JSONObject k = satir(r, s, st.optInt("id"));
        synchronized (r.veri()) { k.put("sayilan", k.optInt("sayilan") + 1).put("sayildi", true); }
        return durum(r, s, k);
    }

    static JSONObject sayimYaz(Istek r) throws Exception {
        JSONObject s = sayim(r);
        if (r.veri().bul("stoklar", r.i("stok_id")) == null) throw new Hata(404, "Stok kartı bulunamadı.");
        if (!sayi(r.s("adet")) || r.i("adet") < 0) throw new Hata(400, "Adet sıfır ya da daha büyük bir sayı olmalı.");
        JSONObject k = satir(r, s, r.i("stok_id"));
        synchronized (r.veri()) { k.put("sayilan", r.i("adet")).put("sayildi", true); }
        return durum(r, s, k);
    }

    static JSONObject sayimAra(Istek r) throws Exception {
        JSONObject s = sayim(r);
        String q = r.s("q").trim().toLowerCase(TR);
        if (q.isEmpty()) throw new Hata(400, "Aranacak ad, kod ya da barkod yazın.");
        Map<Integer, JSONObject> k = new LinkedHashMap<>();
        for (JSONObject x : kalemler(r, s)) k.put(x.optInt("stok_id"), x);
        JSONArray l = new JSONArray();
        for (JSONObject x : r.veri().satirlar("stoklar"))
            if (!x.optBoolean("hizmet") && eslesir(x, q)) l.put(kalem(r, x.optInt("id"), k.get(x.optInt("id"))));
        return o("kayitlar", l);
    }

    static boolean eslesir(JSONObject x, String q) {
        return x.optString("ad").toLowerCase(TR).contains(q) || x.optString("kod").toLowerCase(TR).contains(q)
            || x.optString("barkod").contains(q);
    }

    // ---- Stock lookup -----------------------------------------------------------------------------

    static JSONObject stokSorgu(Istek r) throws Exception {
        String q = r.s("q").trim();
        if (q.length() < 2) throw new Hata(400, "En az 2 karakter yazın.");
        JSONArray l = new JSONArray();
        for (JSONObject x : r.veri().satirlar("stoklar")) {
            JSONObject sb = x.optJSONObject("secenek_barkod");
            String secenek = sb != null && sb.has(q) ? sb.optString(q) : "";
            if (!secenek.isEmpty() || q.equals(x.optString("barkod")) || eslesir(x, q.toLowerCase(TR))) l.put(stokKart(r, x, secenek));
        }
        return o("kayitlar", l);
    }

    static JSONObject stokKart(Istek r, JSONObject x, String secenek) throws Exception {
        double fiyat = x.optDouble("fiyat_sayi", 0), toplam = 0;
        JSONArray dl = new JSONArray();
        JSONObject dep = x.optJSONObject("depolar");
        if (dep != null) for (String id : dep.keySet()) {
            JSONObject d = r.veri().bul("depolar", Integer.parseInt(id));
            double n = dep.optDouble(id, 0);
            toplam += n;
            dl.put(o("ad", d == null ? "Depo " + id : d.optString("ad"), "miktar", adet(n)));
        }
        JSONObject j = o("id", x.optInt("id"), "ad", x.optString("ad"), "kod", x.optString("kod"), "barkod", x.optString("barkod"),
            "marka", x.optString("marka"), "hizmet", x.optBoolean("hizmet"), "toplam", adet(toplam),
            "kritik", x.has("kritik") ? adet(x.optDouble("kritik")) : "", "depolar", dl, "secenek", secenek,
            "raf", x.optString("raf"), "fiyat", fiyat > 0 ? tl(fiyat) : "",
            "fiyat_kdvli", fiyat > 0 ? tl(fiyat * (1 + x.optDouble("kdv", 20) / 100)) : "",
            "alis", x.has("alis_sayi") ? tl(x.optDouble("alis_sayi")) : "");
        if (x.has("sec")) j.put("sec", x.getJSONObject("sec"));
        return j;
    }

    static String adet(double n) {
        return n == Math.floor(n) ? String.valueOf((long) n) : String.format(TR, "%.2f", n);
    }

    // ---- Route and field map ----------------------------------------------------------------------

    /** Open service records with a planned visit, mine or everyone's, earliest first. */
    static List<JSONObject> ziyaretler(Istek r, String kapsam) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject x : r.veri().satirlar("servisler"))
            if (!x.optBoolean("kapali") && zaman(x.optString("randevu")) != null
                && (kapsam.equals("tum") || x.optInt("kullanici_id") == r.hesap.optInt("id"))) l.add(x);
        l.sort(Comparator.comparing((JSONObject x) -> x.optString("randevu")));
        return l;
    }

    static String adres(Istek r, JSONObject x) {
        if (!x.optString("adres").isEmpty()) return x.optString("adres");
        JSONObject c = r.veri().bul("cariler", x.optInt("cari_id"));
        return c == null ? "" : c.optString("adres");
    }

    static JSONObject rota(Istek r) throws Exception {
        JSONArray l = new JSONArray();
        LocalDateTime simdi = LocalDateTime.now();
        for (JSONObject x : ziyaretler(r, r.s("kapsam"))) {
            LocalDateTime z = zaman(x.optString("randevu"));
            LocalDateTime y = zaman(x.optString("yolda"));
            l.put(o("id", x.optInt("id"), "randevu", z.format(z.toLocalDate().equals(LocalDate.now()) ? SAAT : GUN_SAAT),
                "gecikmis", z.isBefore(simdi), "durum", x.optString("durum"), "renk", x.optString("renk"),
                "yolda", y == null ? "" : y.format(SAAT), "cari", x.optString("cari"), "kisi", x.optString("kisi"),
                "adres", adres(r, x), "tel", x.optString("tel"), "fis_no", x.optString("fis_no"),
                "cihaz", x.optString("cihaz"), "ariza", x.optString("ariza")));
        }
        return o("kayitlar", l);
    }

    static JSONObject yolda(Istek r) throws Exception {
        JSONObject x = r.veri().bul("servisler", r.i("id"));
        if (x == null || x.optBoolean("kapali")) throw new Hata(404, "Açık servis kaydı bulunamadı.");
        int dk = r.i("dk");
        if (dk <= 0 || dk > 240) throw new Hata(400, "Varış süresi geçersiz.");
        LocalDateTime varis = LocalDateTime.now().plusMinutes(dk);
        synchronized (r.veri()) { x.put("yolda", varis.format(ZAMAN)).put("yolda_dk", dk); }
        return o("mesaj", x.optString("cari") + " bilgilendirildi: tahmini varış " + varis.format(SAAT));
    }

    static JSONObject sahaHarita(Istek r) throws Exception {
        boolean tumIzin = "kullanici".equals(r.hesap.optString("tip"));
        JSONArray l = new JSONArray();
        for (JSONObject x : ziyaretler(r, tumIzin ? r.s("kapsam") : "benim")) {
            String adres = adres(r, x);
            if (adres.isEmpty()) continue;
            JSONObject j = o("id", x.optInt("id"), "cari", x.optString("cari"), "fis_no", x.optString("fis_no"),
                "cihaz", x.optString("cihaz"), "durum", x.optString("durum"), "renk", x.optString("renk"),
                "adres", adres, "tel", x.optString("tel"), "randevu", x.optString("randevu"));
            if (x.has("lat") && x.has("lng")) j.put("lat", x.optDouble("lat")).put("lng", x.optDouble("lng"));
            else for (JSONObject k : r.veri().satirlar("adres_konumlar"))
                if (adres.equals(k.optString("adres")))
                    j.put("lat", k.optDouble("lat")).put("lng", k.optDouble("lng")).put("yaklasik", k.optBoolean("yaklasik"));
            l.put(j);
        }
        return o("tum_izin", tumIzin, "isler", l);
    }

    // ---- Inbox and approvals ----------------------------------------------------------------------

    static List<JSONObject> kutum(Istek r) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject x : r.veri().satirlar("gelen")) if (x.optInt("hesap_id") == r.hesap.optInt("id")) l.add(x);
        l.sort(Comparator.comparing((JSONObject x) -> -x.optInt("id")));
        return l;
    }

    static JSONObject gelen(Istek r) throws Exception {
        JSONArray l = new JSONArray();
        int okunmamis = 0;
        for (JSONObject x : kutum(r)) {
            boolean acildi = x.optBoolean("acildi");
            if (!acildi) okunmamis++;
            if (r.s("f").equals("yeni") && acildi) continue;
            l.put(o("id", x.optInt("id"), "tur", x.optString("tur"), "tur_ad", x.optString("tur_ad"), "renk", x.optString("renk"),
                "baslik", x.optString("baslik"), "metin", x.optString("metin"), "zaman", x.optString("zaman"),
                "acildi", acildi, "acan", x.optString("acan"), "acma", x.optString("acma")));
        }
        return o("liste", l, "okunmamis", okunmamis);
    }

    static JSONObject gelenAc(Istek r) throws Exception {
        JSONObject x = null;
        for (JSONObject g : kutum(r)) if (g.optInt("id") == r.i("id")) x = g;
        if (x == null) throw new Hata(404, "Bildirim bulunamadı.");
        synchronized (r.veri()) {
            if (!x.optBoolean("acildi"))
                x.put("acildi", true).put("acan", r.hesap.optString("ad")).put("acma", LocalDateTime.now().format(GUN_SAAT));
        }
        return o("bildirim", o("servis_id", x.optInt("servis_id"), "kaynak", x.optString("kaynak"), "kaynak_id", x.optInt("kaynak_id"),
            "baslik", x.optString("baslik"), "metin", x.optString("metin"), "zaman", x.optString("zaman"),
            "acan", x.optString("acan"), "acma", x.optString("acma")));
    }

    static JSONObject onayIsle(Istek r) throws Exception {
        String karar = r.s("karar");
        if (!karar.equals("onay") && !karar.equals("red")) throw new Hata(400, "Karar onay ya da red olmalı.");
        JSONObject x = null;
        for (JSONObject y : r.veri().satirlar("onaylar"))
            if (y.optInt("id") == r.i("id") && y.optString("tur").equals(r.s("tur")) && y.optString("durum").equals("bekliyor")) x = y;
        if (x == null) throw new Hata(404, "Bu iş artık onay beklemiyor.");
        synchronized (r.veri()) {
            x.put("durum", karar).put("not", r.s("not")).put("isleyen", r.hesap.optString("ad")).put("islem_zamani", simdi());
        }
        return o("mesaj", (karar.equals("onay") ? "Onaylandı: " : "Reddedildi: ") + x.optString("baslik"));
    }

    // ---- Team and performance ---------------------------------------------------------------------

    static JSONObject ekip(Istek r) throws Exception {
        JSONArray l = new JSONArray();
        int aktif = 0, acikToplam = 0;
        LocalDate bugun = LocalDate.now();
        for (JSONObject h : r.veri().satirlar("hesaplar")) {
            if (!h.optString("tip").equals("kullanici") || h.optInt("firma_id") != r.hesap.optInt("firma_id")) continue;
            int acik = 0, geciken = 0, randevu = 0, kapanan = 0;
            JSONObject yolda = null;
            for (JSONObject x : r.veri().satirlar("servisler")) {
                if (x.optInt("kullanici_id") != h.optInt("id")) continue;
                LocalDateTime z = zaman(x.optString("randevu"));
                if (x.optBoolean("kapali")) {
                    LocalDateTime k = zaman(x.optString("kapanis"));
                    if (k != null && k.toLocalDate().equals(bugun)) kapanan++;
                    continue;
                }
                acik++;
                if (x.optBoolean("gecikti")) geciken++;
                if (z != null && z.toLocalDate().equals(bugun)) randevu++;
                if (!x.optString("yolda").isEmpty()) yolda = x;
            }
            acikToplam += acik;
            JSONObject k = null;
            for (JSONObject y : r.veri().satirlar("konumlar")) if (y.optInt("hesap_id") == h.optInt("id")) k = y;
            LocalDateTime kz = k == null ? null : zaman(k.optString("zaman"));
            boolean canli = kz != null && kz.isAfter(LocalDateTime.now().minusMinutes(10));
            if (canli) aktif++;
            JSONObject j = o("ad", h.optString("ad"), "aktif", canli,
                "durum", yolda != null ? "Yolda · " + yolda.optString("cari") : acik > 0 ? "İşte" : "Boşta",
                "renk", yolda != null ? "#EA580C" : acik > 0 ? "#2563EB" : "#12A150",
                "zaman", yolda != null ? "varış " + zaman(yolda.optString("yolda")).format(SAAT) : "",
                "acik", acik, "geciken", geciken, "bugun", randevu, "kapanan", kapanan);
            if (kz != null) {
                j.put("konum", k.optString("lat") + "," + k.optString("lng"))
                    .put("konum_zaman", (canli ? "canlı · " : "son · ") + kz.format(GUN_SAAT));
                if (!k.optString("pil").isEmpty()) j.put("pil", k.optInt("pil"));
            }
            l.put(j);
        }
        return o("kayitlar", l, "ozet", l.length() + " teknisyen · " + aktif + " canlı · " + acikToplam + " açık iş",
            "harita", "https://panel.firma.test/saha-harita");
    }

    /** The month a closed record counts in: its closing time, else its intake time. */
    static YearMonth ay(JSONObject x) {
        LocalDateTime z = zaman(x.optString("kapanis"));
        if (z == null) z = zaman(x.optString("kabul"));
        return z == null ? null : YearMonth.from(z);
    }

    static JSONObject performans(Istek r) throws Exception {
        int ben = r.hesap.optInt("id"), tamam = 0, acik = 0, geciken = 0, sureAdet = 0;
        long dakika = 0;
        YearMonth buAy = YearMonth.now();
        Map<YearMonth, Integer> aylar = new LinkedHashMap<>();
        for (int i = 5; i >= 0; i--) aylar.put(buAy.minusMonths(i), 0);
        for (JSONObject x : r.veri().satirlar("servisler")) {
            if (x.optInt("kullanici_id") != ben) continue;
            if (!x.optBoolean("kapali")) { acik++; if (x.optBoolean("gecikti")) geciken++; continue; }
            YearMonth a = ay(x);
            if (a != null && aylar.containsKey(a)) aylar.put(a, aylar.get(a) + 1);
            if (buAy.equals(a)) {
                tamam++;
                LocalDateTime k = zaman(x.optString("kabul")), c = zaman(x.optString("kapanis"));
                if (k != null && c != null) { dakika += java.time.Duration.between(k, c).toMinutes(); sureAdet++; }
            }
        }
        double puan = 0;
        int anket = 0;
        for (JSONObject a : r.veri().satirlar("anketler")) if (a.optInt("kullanici_id") == ben) { puan += a.optDouble("puan"); anket++; }
        JSONArray al = new JSONArray();
        for (Map.Entry<YearMonth, Integer> e : aylar.entrySet())
            al.put(o("ay", e.getKey().getMonth().getDisplayName(java.time.format.TextStyle.SHORT, TR), "adet", e.getValue()));
        return o("tamam", tamam, "puan", String.valueOf(tamam * 10 - geciken * 5),
            "sure", sureAdet == 0 ? "—" : String.format(TR, "%.1f saat", dakika / 60.0 / sureAdet),
            "memnuniyet", anket == 0 ? "—" : String.format(TR, "%.1f", puan / anket), "anket", anket,
            "acik", acik, "geciken", geciken, "aylar", al);
    }
}
