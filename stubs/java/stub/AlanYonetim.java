package stub;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Management (ym_*, ss_dosya_*, alarmlar, saha_konumlar, op_*) actions, kept in the stand-in's tables. */
public final class AlanYonetim {
    private AlanYonetim() {}

    // ---------------------------------------------------------------- helpers

    static final DateTimeFormatter ZF = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static String bugun() { return LocalDate.now().toString(); }
    static String gun(int ek) { return LocalDate.now().plusDays(ek).toString(); }
    static String simdi() { return LocalDateTime.now().format(ZF); }
    static String ay(int ek) { return LocalDate.now().plusMonths(ek).toString().substring(0, 7); }

    static List<JSONObject> s(Istek r, String t) { return r.veri().satirlar(t); }
    static int ben(Istek r) { return r.hesap.optInt("id"); }

    static String ad(JSONObject h) {
        if (h == null) return "";
        for (String k : new String[] {"ad", "ad_soyad", "adsoyad", "kullanici", "kimlik"})
            if (!h.optString(k, "").isEmpty()) return h.optString(k);
        return "";
    }

    static JSONObject o(Object... kv) {
        JSONObject j = new JSONObject();
        try { for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]); }
        catch (JSONException e) { throw new RuntimeException(e); }
        return j;
    }

    static void koy(JSONObject j, String k, Object v) {
        try { j.put(k, v == null ? JSONObject.NULL : v); } catch (JSONException e) { throw new RuntimeException(e); }
    }

    static List<JSONObject> liste(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        if (a != null) for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i) != null) l.add(a.optJSONObject(i));
        return l;
    }

    static boolean icinde(JSONArray a, int id) {
        if (a != null) for (int i = 0; i < a.length(); i++) if (a.optInt(i) == id) return true;
        return false;
    }

    static JSONArray dizi(JSONObject j, String k) {
        JSONArray a = j.optJSONArray(k);
        if (a == null) { a = new JSONArray(); koy(j, k, a); }
        return a;
    }

    static JSONObject bul(Istek r, String t, int id) {
        JSONObject x = id > 0 ? r.veri().bul(t, id) : null;
        if (x == null) throw new Hata(404, "Kayıt bulunamadı.");
        return x;
    }

    /** A repeated uuid (a queued replay) answers with the record already stored. */
    static JSONObject uuidIle(Istek r, String t) {
        String u = r.s("uuid");
        if (u.isEmpty()) return null;
        for (JSONObject x : s(r, t)) if (u.equals(x.optString("uuid"))) return x;
        return null;
    }

    static String zorunlu(Istek r, String k, String mesaj) {
        String v = r.s(k).trim();
        if (v.isEmpty()) throw new Hata(422, mesaj);
        return v;
    }

    /** Uploaded parts of field `alan` (e.g. "foto[]", sent several times) become {ad, url} entries. */
    static JSONArray dosyalar(Istek r, String alan) {
        JSONArray a = new JSONArray();
        if (!r.dosyalar.containsKey(alan)) return a;
        for (Dosya d : r.dosyalar.size() == 1 ? r.tumDosyalar : List.of(r.dosyalar.get(alan)))
            a.put(o("ad", d.ad, "url", "https://panel.firma.test/dosya/" + d.ad, "boyut", d.veri.length));
        return a;
    }

    static int gunFark(String tarih) {
        if (tarih == null || tarih.length() < 10) return 0;
        return (int) (LocalDate.parse(tarih.substring(0, 10)).toEpochDay() - LocalDate.now().toEpochDay());
    }

    /** Seed rows carry day offsets (`*_gun`) so their dates stay relative to today. */
    static String tarihAlan(JSONObject x, String k) {
        if (!x.optString(k, "").isEmpty()) return x.optString(k);
        if (x.has(k + "_gun")) return gun(x.optInt(k + "_gun"));
        return "";
    }

    /** Everyone the user may assign to: the office accounts plus the staff list. */
    static List<JSONObject> kisiler(Istek r) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject h : s(r, "hesaplar")) if ("kullanici".equals(h.optString("tip")))
            l.add(o("id", h.optInt("id"), "ad", ad(h), "departman", depAd(r, h.optInt("ym_dep_id", 1)), "dep_id", h.optInt("ym_dep_id", 1)));
        for (JSONObject k : s(r, "ym_kisiler"))
            l.add(o("id", k.optInt("id"), "ad", k.optString("ad"), "departman", depAd(r, k.optInt("dep_id")), "dep_id", k.optInt("dep_id")));
        return l;
    }

    static String kisiAd(Istek r, int id) {
        for (JSONObject k : kisiler(r)) if (k.optInt("id") == id) return k.optString("ad");
        return "";
    }

    static String depAd(Istek r, int id) {
        JSONObject d = id > 0 ? r.veri().bul("ym_departmanlar", id) : null;
        return d == null ? "" : d.optString("ad");
    }

    /** The firm's projects (table projeler, shared with the field staff); coordinates are enlem / boylam. */
    static String projeAd(Istek r, int id) {
        JSONObject p = id > 0 ? r.veri().bul("projeler", id) : null;
        return p == null ? "" : p.optString("ad");
    }

    static String enlem(JSONObject p) { return p.has("enlem") ? p.optString("enlem") : p.optString("lat"); }
    static String boylam(JSONObject p) { return p.has("boylam") ? p.optString("boylam") : p.optString("lng"); }

    static void bildir(Istek r, int hesap, String baslik, String metin, String tur, String rota) {
        r.veri().ekle("ym_bildirimler", o("hesap_id", hesap, "baslik", baslik, "metin", metin, "tur_ad", tur,
            "zaman", simdi(), "rota", rota, "url", "", "acanlar", new JSONArray()));
    }

    static JSONObject ayar(Istek r) {
        List<JSONObject> l = s(r, "ym_ayar");
        return l.isEmpty() ? r.veri().ekle("ym_ayar", o("sekreter", true, "ai", true)) : l.get(0);
    }

    public static void kaydet(Map<String, Islem> m) {
        merkez(m); gorevler(m); faaliyet(m); olaylar(m); onaylar(m); talepler(m);
        toplantilar(m); ziyaret(m); duyurular(m); listeler(m); sekreter(m); ssDosya(m); operasyon(m);
        m.put("ym_filo_yakit", r -> {
            JSONObject eski = uuidIle(r, "ym_yakit");
            if (eski != null) return o("id", eski.optInt("id"), "mesaj", "Yakıt kaydı alındı.");
            String plaka = zorunlu(r, "plaka", "Plakayı yazın.");
            double litre = r.d("litre");
            if (litre <= 0) throw new Hata(422, "Litreyi yazın.");
            JSONObject x = r.veri().ekle("ym_yakit", o("uuid", r.s("uuid"), "hesap_id", ben(r), "plaka", plaka.toUpperCase(),
                "tarih", r.s("tarih").isEmpty() ? bugun() : r.s("tarih"), "km", r.i("km"), "litre", litre, "tutar", r.d("tutar"),
                "dosyalar", dosyalar(r, "fis"), "zaman", simdi()));
            return o("id", x.optInt("id"), "mesaj", "Yakıt kaydı alındı: " + x.optString("plaka") + ", " + litre + " L.");
        });
    }

    // ---------------------------------------------------------------- centre, notifications

    static final String[][] KUTU = {
        {"ym_ozet", "Yönetim merkezi", "#1D4ED8"}, {"ym_gorevler", "Görevlerim", "#2563EB"},
        {"ym_faaliyet", "Faaliyet raporu", "#0F766E"}, {"ym_olaylar", "Olaylar", "#DC2626"},
        {"ym_onaylar", "Onaylarım", "#D97706"}, {"ym_talepler", "Talepler", "#7C3AED"},
        {"ym_toplantilar", "Toplantılar", "#0891B2"}, {"ym_ziyaret", "Saha ziyareti", "#16A34A"},
        {"ym_duyurular", "Duyurular", "#DB2777"}, {"ym_hedefler", "Hedeflerim", "#4F46E5"},
        {"ym_uyum", "Uyum takvimi", "#B45309"}, {"ym_egitimlerim", "Eğitimlerim", "#0D9488"},
        {"ym_musteri", "Müşteri riski", "#BE123C"}, {"ym_sekreter", "Vela Sekreter", "#4338CA"},
        {"ym_filo_yakit", "Yakıt kaydı", "#64748B"},
    };

    static List<String> kutuKodlari(Istek r) {
        List<String> l = new ArrayList<>();
        JSONObject ekran = r.hesap.optJSONObject("ekran");
        JSONArray a = ekran != null ? ekran.optJSONArray("kutular") : r.hesap.optJSONArray("kutular");
        if (a != null) for (int i = 0; i < a.length(); i++) {
            JSONObject k = a.optJSONObject(i);
            l.add(k != null ? k.optString("kod") : a.optString(i));
        }
        return l;
    }

    static int rozet(Istek r, String kod) {
        int u = ben(r), n = 0;
        switch (kod) {
            case "ym_gorevler": for (JSONObject g : s(r, "ym_gorevler")) if (g.optInt("sorumlu_id") == u && ACIK_GOREV.contains(g.optString("durum"))) n++; return n;
            case "ym_onaylar": for (JSONObject t : s(r, "ym_onaylar")) if (onayBekliyor(r, t)) n++; return n;
            case "ym_olaylar": for (JSONObject x : s(r, "ym_olaylar")) if (!"kapandi".equals(x.optString("durum"))) n++; return n;
            case "ym_duyurular": for (JSONObject d : s(r, "ym_duyurular")) if (!icinde(d.optJSONArray("okuyanlar"), u)) n++; return n;
            case "ym_talepler": for (JSONObject t : s(r, "ym_talepler")) if (talepGelen(r, t) && "yeni".equals(t.optString("durum"))) n++; return n;
            case "ym_toplantilar": for (JSONObject t : s(r, "ym_toplantilar")) if (yaklasan(t) && "bekliyor".equals(yanitim(r, t))) n++; return n;
            default: return 0;
        }
    }

    static boolean bildirimBenim(Istek r, JSONObject b) { return b.optInt("hesap_id") == 0 || b.optInt("hesap_id") == ben(r); }

    static JSONObject bildirimJson(Istek r, JSONObject b) {
        return o("id", b.optInt("id"), "baslik", b.optString("baslik"), "metin", b.optString("metin"), "tur_ad", b.optString("tur_ad"),
            "zaman", b.optString("zaman"), "acildi", icinde(b.optJSONArray("acanlar"), ben(r)), "rota", b.optString("rota"), "url", b.optString("url"));
    }

    static JSONArray bildirimler(Istek r, int limit) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject b : s(r, "ym_bildirimler")) if (bildirimBenim(r, b)) l.add(b);
        l.sort(Comparator.comparingInt((JSONObject b) -> b.optInt("id")).reversed());
        JSONArray a = new JSONArray();
        for (JSONObject b : l) if (a.length() < limit) a.put(bildirimJson(r, b));
        return a;
    }

    static void merkez(Map<String, Islem> m) {
        m.put("ym_ozet", r -> {
            int okunmamis = 0;
            for (JSONObject b : s(r, "ym_bildirimler")) if (bildirimBenim(r, b) && !icinde(b.optJSONArray("acanlar"), ben(r))) okunmamis++;
            List<String> kodlar = kutuKodlari(r);
            JSONArray kutular = new JSONArray();
            for (String[] k : KUTU) if (!k[0].equals("ym_ozet") && kodlar.contains(k[0]))
                kutular.put(o("kod", k[0], "baslik", k[1], "renk", k[2], "rozet", rozet(r, k[0])));
            return o("okunmamis", okunmamis, "bildirimler", bildirimler(r, 5), "kutular", kutular);
        });
        m.put("ym_bildirimler", r -> o("bildirimler", bildirimler(r, r.i("limit") > 0 ? r.i("limit") : 100)));
        m.put("ym_bildirim_ac", r -> {
            JSONObject b = bul(r, "ym_bildirimler", r.i("id"));
            if (!icinde(b.optJSONArray("acanlar"), ben(r))) dizi(b, "acanlar").put(ben(r));
            return o();
        });
        m.put("ym_kisiler", r -> o("kisiler", new JSONArray(kisiler(r))));
        m.put("ym_departmanlar", r -> {
            JSONArray a = new JSONArray();
            for (JSONObject d : s(r, "ym_departmanlar")) a.put(o("id", d.optInt("id"), "ad", d.optString("ad"), "seviye", d.optInt("seviye")));
            return o("departmanlar", a);
        });
    }

    // ---------------------------------------------------------------- tasks

    static final List<String> ACIK_GOREV = List.of("acik", "devam", "geri", "ertelendi", "tamamlandi");
    static final Map<String, String[]> GDURUM = new LinkedHashMap<>();
    static {
        GDURUM.put("acik", new String[] {"Açık", "#2563EB"}); GDURUM.put("devam", new String[] {"Devam ediyor", "#0891B2"});
        GDURUM.put("tamamlandi", new String[] {"Onay bekliyor", "#D97706"}); GDURUM.put("kapandi", new String[] {"Kapandı", "#16A34A"});
        GDURUM.put("geri", new String[] {"Geri gönderildi", "#7C3AED"}); GDURUM.put("ertelendi", new String[] {"Ertelendi", "#B45309"});
        GDURUM.put("iptal", new String[] {"İptal", "#64748B"});
    }
    static final Map<String, String> TUR_AD = Map.of("gorev", "Görev", "karar", "Karar", "talep", "Talep", "oneri", "Öneri", "sikayet", "Şikâyet");

    static boolean gecikti(JSONObject g) {
        return ACIK_GOREV.contains(g.optString("durum")) && !"tamamlandi".equals(g.optString("durum"))
            && !tarihAlan(g, "termin").isEmpty() && gunFark(tarihAlan(g, "termin")) < 0;
    }

    static JSONObject izinler(Istek r, JSONObject g) {
        int u = ben(r);
        boolean sor = g.optInt("sorumlu_id") == u, ata = g.optInt("olusturan_id") == u;
        String d = g.optString("durum");
        boolean acik = List.of("acik", "devam", "geri", "ertelendi").contains(d);
        return o("devam", sor && List.of("acik", "geri", "ertelendi").contains(d), "tamamlandi", sor && acik,
            "kapandi", ata && d.equals("tamamlandi"), "geri", ata && d.equals("tamamlandi"), "ertelendi", sor && acik,
            "acik", ata && (d.equals("kapandi") || d.equals("iptal")), "iptal", ata && acik);
    }

    static JSONObject gorevSatir(Istek r, JSONObject g) {
        String[] d = GDURUM.getOrDefault(g.optString("durum"), new String[] {g.optString("durum"), "#5B6B86"});
        return o("id", g.optInt("id"), "no", "G-" + g.optInt("id"), "baslik", g.optString("baslik"), "renk", d[1], "durum_ad", d[0],
            "gecikti", gecikti(g), "aciliyet", g.optString("aciliyet", "normal"), "erteleme", g.optInt("erteleme"),
            "sorumlu", kisiAd(r, g.optInt("sorumlu_id")), "termin", tarihAlan(g, "termin"));
    }

    static void gorevler(Map<String, Islem> m) {
        m.put("ym_gorevler", r -> {
            int u = ben(r);
            if (r.i("id") > 0) {
                JSONObject g = bul(r, "ym_gorevler", r.i("id"));
                JSONObject x = gorevSatir(r, g);
                JSONArray ek = new JSONArray();
                JSONArray eks = g.optJSONArray("ek_sorumlu_idler");
                if (eks != null) for (int i = 0; i < eks.length(); i++) ek.put(kisiAd(r, eks.optInt(i)));
                koy(x, "tur_ad", TUR_AD.getOrDefault(g.optString("tur"), g.optString("tur")));
                koy(x, "ek_sorumlular", ek); koy(x, "olusturan", kisiAd(r, g.optInt("olusturan_id")));
                koy(x, "kaynak", g.optString("kaynak")); koy(x, "aciklama", g.optString("aciklama"));
                koy(x, "sonuc_notu", g.optString("sonuc_notu")); koy(x, "izinler", izinler(r, g));
                koy(x, "yorumlar", g.optJSONArray("yorumlar") == null ? new JSONArray() : g.optJSONArray("yorumlar"));
                return o("gorev", x);
            }
            String f = r.s("f").isEmpty() ? "benim" : r.s("f");
            JSONArray a = new JSONArray();
            for (JSONObject g : s(r, "ym_gorevler")) {
                String d = g.optString("durum");
                boolean ok;
                switch (f) {
                    case "geciken": ok = g.optInt("sorumlu_id") == u && gecikti(g); break;
                    case "onayim": ok = g.optInt("olusturan_id") == u && d.equals("tamamlandi"); break;
                    case "ekibim": ok = g.optInt("olusturan_id") == u && g.optInt("sorumlu_id") != u && ACIK_GOREV.contains(d); break;
                    default: ok = g.optInt("sorumlu_id") == u && ACIK_GOREV.contains(d);
                }
                if (ok) a.put(gorevSatir(r, g));
            }
            return o("gorevler", a);
        });
        m.put("ym_gorev_kaydet", r -> {
            JSONObject g = uuidIle(r, "ym_gorevler");
            if (g == null) {
                String baslik = zorunlu(r, "baslik", "Görev başlığını yazın.");
                int sorumlu = r.i("sorumlu_id") > 0 ? r.i("sorumlu_id") : ben(r);
                if (kisiAd(r, sorumlu).isEmpty()) throw new Hata(422, "Sorumlu bulunamadı.");
                g = r.veri().ekle("ym_gorevler", o("uuid", r.s("uuid"), "baslik", baslik, "sorumlu_id", sorumlu, "olusturan_id", ben(r),
                    "termin", r.s("termin").isEmpty() ? gun(7) : r.s("termin"), "aciliyet", r.s("aciliyet").isEmpty() ? "normal" : r.s("aciliyet"),
                    "tur", r.s("tur").isEmpty() ? "gorev" : r.s("tur"), "departman_id", r.i("departman_id"), "aciklama", r.s("aciklama"),
                    "durum", "acik", "erteleme", 0, "kaynak", "Mobil", "yorumlar", new JSONArray()));
                if (sorumlu != ben(r)) bildir(r, sorumlu, "Yeni görev: " + baslik, "Atayan: " + ad(r.hesap), "Görev", "/ym/gorevler?id=" + g.optInt("id"));
            }
            return o("id", g.optInt("id"), "no", "G-" + g.optInt("id"));
        });
        m.put("ym_gorev_durum", r -> {
            JSONObject g = bul(r, "ym_gorevler", r.i("id"));
            String d = r.s("durum");
            if (!izinler(r, g).optBoolean(d)) throw new Hata(403, "Bu görevde bu işlemi yapamazsınız.");
            if (List.of("ertelendi", "geri", "iptal").contains(d) && r.s("not").trim().isEmpty()) throw new Hata(422, "Gerekçe yazın.");
            if (d.equals("ertelendi")) {
                if (r.s("termin").isEmpty() || gunFark(r.s("termin")) < 0) throw new Hata(422, "Yeni termin bugünden önce olamaz.");
                koy(g, "termin", r.s("termin")); koy(g, "erteleme", g.optInt("erteleme") + 1);
            }
            // A task the user set for himself needs nobody's approval.
            if (d.equals("tamamlandi") && g.optInt("olusturan_id") == g.optInt("sorumlu_id")) d = "kapandi";
            koy(g, "durum", d);
            if (!r.s("not").trim().isEmpty()) {
                if (d.equals("kapandi") || d.equals("tamamlandi")) koy(g, "sonuc_notu", r.s("not").trim());
                dizi(g, "yorumlar").put(o("ad", ad(r.hesap), "zaman", simdi(), "metin", GDURUM.get(d)[0] + ": " + r.s("not").trim(), "dosya", ""));
            }
            return o("mesaj", "Görev durumu: " + GDURUM.get(d)[0] + ".");
        });
        m.put("ym_gorev_yorum", r -> {
            JSONObject g = bul(r, "ym_gorevler", r.i("id"));
            JSONArray f = dosyalar(r, "dosya");
            if (r.s("metin").trim().isEmpty() && f.length() == 0) throw new Hata(422, "Yorum yazın.");
            dizi(g, "yorumlar").put(o("ad", ad(r.hesap), "zaman", simdi(), "metin", r.s("metin").trim(),
                "dosya", f.length() > 0 ? f.getJSONObject(0).optString("url") : ""));
            return o();
        });
    }

    // ---------------------------------------------------------------- daily activity reports

    static final String[] FALANLAR = {"yapilan", "yarin", "musteriler", "sorunlar", "ihtiyaclar"};

    static JSONObject raporBul(Istek r, int hesap, String tarih) {
        for (JSONObject x : s(r, "ym_faaliyet")) if (x.optInt("hesap_id") == hesap && tarih.equals(tarihAlan(x, "tarih"))) return x;
        return null;
    }

    static String raporOzet(JSONObject x) {
        String y = x.optString("yapilan").replace('\n', ' ');
        return y.length() > 80 ? y.substring(0, 80) + "…" : y;
    }

    static JSONObject raporKisa(Istek r, JSONObject x) {
        boolean gon = "gonderildi".equals(x.optString("durum"));
        return o("id", x.optInt("id"), "tarih", tarihAlan(x, "tarih"), "durum", x.optString("durum"), "durum_ad", gon ? "Gönderildi" : "Taslak",
            "acil", x.optBoolean("acil"), "gec_tarihli", x.optBoolean("gec_tarihli"), "ozet", raporOzet(x), "kullanici", kisiAd(r, x.optInt("hesap_id")));
    }

    static JSONArray projeListe(Istek r, JSONArray idler, boolean sadeceId) {
        JSONArray a = new JSONArray();
        if (idler != null) for (int i = 0; i < idler.length(); i++)
            a.put(sadeceId ? o("id", idler.optInt(i)) : o("id", idler.optInt(i), "ad", projeAd(r, idler.optInt(i))));
        return a;
    }

    static void faaliyet(Map<String, Islem> m) {
        m.put("ym_faaliyet_bugun", r -> {
            String tarih = r.s("tarih").isEmpty() ? bugun() : r.s("tarih");
            List<JSONObject> sl = s(r, "ym_faaliyet_sablon");
            JSONObject sablon = sl.isEmpty() ? o("ad", "", "alanlar", new JSONArray(), "ek_alanlar", new JSONArray()) : sl.get(0);
            JSONObject x = raporBul(r, ben(r), tarih);
            JSONObject rapor = new JSONObject();
            if (x != null) {
                rapor = o("id", x.optInt("id"), "durum", x.optString("durum"), "gonderim", x.optString("gonderim"),
                    "projeler", projeListe(r, x.optJSONArray("projeler"), true), "ek", x.optJSONObject("ek") == null ? new JSONObject() : x.optJSONObject("ek"),
                    "acil", x.optBoolean("acil"), "acil_aciklama", x.optString("acil_aciklama"),
                    "dosyalar", x.optJSONArray("dosyalar") == null ? new JSONArray() : x.optJSONArray("dosyalar"), "okundu", okuyanlar(r, x));
                for (JSONObject a : liste(sablon.optJSONArray("alanlar"))) if (!a.optString("kod").equals("projeler")) koy(rapor, a.optString("kod"), x.optString(a.optString("kod")));
            }
            JSONArray projeler = new JSONArray();
            for (JSONObject p : s(r, "projeler")) projeler.put(o("id", p.optInt("id"), "ad", p.optString("ad")));
            return o("sablon", sablon, "rapor", rapor, "projeler", projeler);
        });
        m.put("ym_faaliyet_kaydet", r -> {
            String tarih = r.s("tarih").isEmpty() ? bugun() : r.s("tarih");
            if (gunFark(tarih) > 0) throw new Hata(422, "İleri tarihli rapor yazılamaz.");
            boolean gonder = "1".equals(r.s("gonder"));
            if ("1".equals(r.s("acil")) && r.s("acil_aciklama").trim().isEmpty()) throw new Hata(422, "ACİL işaretli raporda acil konuyu yazın.");
            List<JSONObject> sl = s(r, "ym_faaliyet_sablon");
            if (gonder && !sl.isEmpty()) for (JSONObject a : liste(sl.get(0).optJSONArray("alanlar")))
                if (a.optBoolean("zorunlu") && r.s(a.optString("kod")).trim().isEmpty()) throw new Hata(422, "Doldurulması gereken: " + a.optString("etiket"));
            JSONObject x = raporBul(r, ben(r), tarih);
            if (x == null) x = r.veri().ekle("ym_faaliyet", o("hesap_id", ben(r), "tarih", tarih, "dosyalar", new JSONArray(), "okuyanlar", new JSONArray()));
            for (String k : FALANLAR) if (r.p.containsKey(k)) koy(x, k, r.s(k).trim());
            if (r.p.containsKey("projeler")) {
                JSONArray p = new JSONArray();
                for (String id : r.s("projeler").split(",")) if (!id.trim().isEmpty()) p.put(Integer.parseInt(id.trim()));
                koy(x, "projeler", p);
            }
            if (!r.s("ek").isEmpty()) koy(x, "ek", new JSONObject(r.s("ek")));
            koy(x, "acil", "1".equals(r.s("acil"))); koy(x, "acil_aciklama", r.s("acil_aciklama").trim());
            if (gonder) { koy(x, "durum", "gonderildi"); koy(x, "gonderim", simdi()); koy(x, "gec_tarihli", gunFark(tarih) < 0); }
            else if (!"gonderildi".equals(x.optString("durum"))) koy(x, "durum", "taslak");
            JSONArray f = dosyalar(r, "foto");
            for (int i = 0; i < f.length(); i++) dizi(x, "dosyalar").put(f.get(i));
            koy(x, "uuid", r.s("uuid"));
            return o("id", x.optInt("id"));
        });
        m.put("ym_faaliyetler", r -> {
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject x : s(r, "ym_faaliyet")) if (x.optInt("hesap_id") == ben(r)) l.add(x);
            l.sort(Comparator.comparing((JSONObject x) -> tarihAlan(x, "tarih")).reversed());
            JSONArray a = new JSONArray();
            for (JSONObject x : l) a.put(raporKisa(r, x));
            return o("raporlar", a);
        });
        m.put("ym_faaliyet_ekip", r -> {
            if (r.hesap.has("ym_ekip") && !r.hesap.optBoolean("ym_ekip")) throw new Hata(403, "Ekip raporlarını görme kapsamınız yok.");
            String tarih = r.s("tarih").isEmpty() ? bugun() : r.s("tarih");
            JSONArray ekip = new JSONArray();
            int verdi = 0, acil = 0;
            for (JSONObject k : kisiler(r)) {
                JSONObject x = raporBul(r, k.optInt("id"), tarih);
                String d;
                if (x != null && "gonderildi".equals(x.optString("durum"))) { d = x.optBoolean("gec_tarihli") ? "gec" : "verdi"; verdi++; }
                else if (x != null) d = "taslak";
                else d = tarih.equals(bugun()) ? "bugun" : "vermedi";
                JSONObject e = o("kullanici", k.optString("ad"), "durum", d);
                if (x != null) { koy(e, "rapor", o("id", x.optInt("id"), "acil", x.optBoolean("acil"), "ozet", raporOzet(x))); if (x.optBoolean("acil")) acil++; }
                ekip.put(e);
            }
            return o("tarih", tarih, "ozet", o("beklenen", ekip.length(), "verdi", verdi, "acil", acil, "izinli", 0), "ekip", ekip);
        });
        m.put("ym_faaliyet_detay", r -> {
            JSONObject x = bul(r, "ym_faaliyet", r.i("id"));
            // Opening someone else's report marks it read by the viewer.
            if (x.optInt("hesap_id") != ben(r) && !icinde(x.optJSONArray("okuyanlar"), ben(r))) {
                dizi(x, "okuyanlar").put(ben(r)); dizi(x, "okuma_zaman").put(simdi());
            }
            JSONObject rapor = raporKisa(r, x);
            for (String k : FALANLAR) koy(rapor, k, x.optString(k));
            koy(rapor, "gonderim", x.optString("gonderim")); koy(rapor, "acil_aciklama", x.optString("acil_aciklama"));
            koy(rapor, "projeler", projeListe(r, x.optJSONArray("projeler"), false));
            koy(rapor, "ek", x.optJSONObject("ek") == null ? new JSONObject() : x.optJSONObject("ek"));
            koy(rapor, "dosyalar", x.optJSONArray("dosyalar") == null ? new JSONArray() : x.optJSONArray("dosyalar"));
            koy(rapor, "okundu", okuyanlar(r, x));
            return o("rapor", rapor, "yorumlar", x.optJSONArray("yorumlar") == null ? new JSONArray() : x.optJSONArray("yorumlar"));
        });
    }

    static JSONArray okuyanlar(Istek r, JSONObject x) {
        JSONArray a = new JSONArray(), ids = x.optJSONArray("okuyanlar"), z = x.optJSONArray("okuma_zaman");
        if (ids != null) for (int i = 0; i < ids.length(); i++)
            a.put(o("kullanici", kisiAd(r, ids.optInt(i)), "zaman", z == null ? "" : z.optString(i)));
        return a;
    }

    // ---------------------------------------------------------------- incidents

    static final Map<String, String[]> CIDDIYET = Map.of("dusuk", new String[] {"Düşük", "#64748B"}, "orta", new String[] {"Orta", "#2563EB"},
        "yuksek", new String[] {"Yüksek", "#D97706"}, "kritik", new String[] {"Kritik", "#DC2626"});
    static final Map<String, String> ODURUM = Map.of("acik", "Açık", "inceleniyor", "İnceleniyor", "onlem", "Önlem alındı", "kapandi", "Kapandı");
    static final Map<String, String> OTUR = Map.of("hirsizlik", "Hırsızlık", "kaza", "Kaza", "is_kazasi", "İş kazası", "yangin", "Yangın",
        "kavga", "Kavga / arbede", "hasar", "Hasar", "guvenlik_ihlali", "Güvenlik ihlali", "saglik", "Sağlık olayı", "diger", "Diğer");
    static final String[] BAYRAK = {"yaralanma", "polis", "ambulans", "itfaiye", "sigorta"};

    static JSONObject olayJson(Istek r, JSONObject x) {
        String[] c = CIDDIYET.getOrDefault(x.optString("ciddiyet"), new String[] {x.optString("ciddiyet"), "#5B6B86"});
        JSONObject j = o("id", x.optInt("id"), "no", "O-" + x.optInt("id"), "tur_ad", OTUR.getOrDefault(x.optString("tur"), x.optString("tur")),
            "proje", projeAd(r, x.optInt("proje_id")), "zaman", x.optString("olay_zamani"), "yer", x.optString("yer"), "renk", c[1],
            "ciddiyet", x.optString("ciddiyet"), "ciddiyet_ad", c[0], "durum", x.optString("durum"),
            "durum_ad", ODURUM.getOrDefault(x.optString("durum"), x.optString("durum")), "taslak", x.optBoolean("taslak"),
            "ele_alindi", x.optBoolean("ele_alindi"));
        for (String b : BAYRAK) koy(j, b, x.optBoolean(b));
        return j;
    }

    static void olaylar(Map<String, Islem> m) {
        m.put("ym_olaylar", r -> {
            List<JSONObject> l = new ArrayList<>(s(r, "ym_olaylar"));
            l.sort(Comparator.comparingInt((JSONObject x) -> x.optInt("id")).reversed());
            JSONArray a = new JSONArray();
            int limit = r.i("limit") > 0 ? r.i("limit") : 100;
            for (JSONObject x : l) if (a.length() < limit && ("1".equals(r.s("tum")) || !"kapandi".equals(x.optString("durum")))) a.put(olayJson(r, x));
            return o("olaylar", a);
        });
        m.put("ym_olay", r -> {
            JSONObject x = bul(r, "ym_olaylar", r.i("id"));
            JSONObject j = olayJson(r, x);
            for (String k : new String[] {"tutanak_no", "anlatim", "kisiler", "kok_neden", "duzeltici", "lat", "lng", "yaralanma_detay"}) koy(j, k, x.optString(k));
            koy(j, "bildiren", kisiAd(r, x.optInt("bildiren_id")).isEmpty() ? x.optString("bildiren") : kisiAd(r, x.optInt("bildiren_id")));
            koy(j, "sorumlu", kisiAd(r, x.optInt("sorumlu_id")));
            koy(j, "dosyalar", x.optJSONArray("dosyalar") == null ? new JSONArray() : x.optJSONArray("dosyalar"));
            koy(j, "yonetir", !r.hesap.has("ym_yonetici") || r.hesap.optBoolean("ym_yonetici"));
            return o("olay", j);
        });
        m.put("ym_olay_islem", r -> {
            JSONObject x = bul(r, "ym_olaylar", r.i("id"));
            if (r.hesap.has("ym_yonetici") && !r.hesap.optBoolean("ym_yonetici")) throw new Hata(403, "Olay yönetme yetkiniz yok.");
            switch (r.s("islem")) {
                case "onayla":
                    if (!CIDDIYET.containsKey(r.s("ciddiyet"))) throw new Hata(422, "Ciddiyet seçin.");
                    koy(x, "taslak", false); koy(x, "ciddiyet", r.s("ciddiyet")); break;
                case "ele_al": koy(x, "ele_alindi", true); koy(x, "sorumlu_id", ben(r)); break;
                case "durum":
                    if (!ODURUM.containsKey(r.s("durum"))) throw new Hata(422, "Geçersiz durum.");
                    koy(x, "durum", r.s("durum")); break;
                default: throw new Hata(422, "Geçersiz işlem.");
            }
            return o();
        });
        m.put("ym_olay_bildir", r -> {
            JSONObject x = uuidIle(r, "ym_olaylar");
            if (x == null) {
                if (r.s("anlatim").trim().length() < 3) throw new Hata(422, "Olayı kısaca anlatın.");
                if (!OTUR.containsKey(r.s("tur"))) throw new Hata(422, "Olay türünü seçin.");
                x = r.veri().ekle("ym_olaylar", o("uuid", r.s("uuid"), "tur", r.s("tur"),
                    "ciddiyet", CIDDIYET.containsKey(r.s("ciddiyet")) ? r.s("ciddiyet") : "orta",
                    "olay_zamani", r.s("olay_zamani").isEmpty() ? simdi().substring(0, 16) : r.s("olay_zamani"),
                    "proje_id", r.i("proje_id"), "yer", r.s("yer"), "anlatim", r.s("anlatim").trim(), "kisiler", r.s("kisiler"),
                    "tutanak_no", r.s("tutanak_no"), "yaralanma_detay", r.s("yaralanma_detay"), "lat", r.s("lat"), "lng", r.s("lng"),
                    "durum", "acik", "taslak", false, "ele_alindi", false, "bildiren_id", ben(r), "dosyalar", dosyalar(r, "foto[]")));
                for (String b : BAYRAK) koy(x, b, "1".equals(r.s(b)));
            }
            return o("olay", o("id", x.optInt("id"), "no", "O-" + x.optInt("id")), "foto", x.optJSONArray("dosyalar").length(),
                "uyari", "is_kazasi".equals(x.optString("tur")) ? "İş kazası: SGK bildirimini 3 iş günü içinde yapın." : "");
        });
    }

    // ---------------------------------------------------------------- approvals

    static final Map<String, String> ONDURUM = Map.of("beklemede", "Onay bekliyor", "onaylandi", "Onaylandı", "reddedildi", "Reddedildi",
        "geri", "Düzeltme istendi", "iptal", "İptal");

    /** Approver 0 means any manager but the requester. */
    static boolean onayBekliyor(Istek r, JSONObject t) {
        int on = t.optInt("onaylayan_id");
        return "beklemede".equals(t.optString("durum")) && (on == ben(r) || (on == 0 && t.optInt("talep_eden_id") != ben(r)));
    }

    static JSONObject onayJson(Istek r, JSONObject t) {
        JSONObject tur = r.veri().bul("ym_onay_turleri", t.optInt("tur_id"));
        String tarih = tarihAlan(t, "tarih");
        return o("id", t.optInt("id"), "no", "ON-" + t.optInt("id"), "baslik", t.optString("baslik"), "tur", tur == null ? "" : tur.optString("ad"),
            "talep_eden", kisiAd(r, t.optInt("talep_eden_id")), "tarih", tarih, "durum", t.optString("durum"),
            "durum_ad", ONDURUM.getOrDefault(t.optString("durum"), t.optString("durum")),
            "tutar", t.has("tutar") && !t.isNull("tutar") ? t.opt("tutar") : JSONObject.NULL,
            "gecikti", !tarih.isEmpty() && gunFark(tarih) < -2, "son_tarih", tarih.isEmpty() ? "" : LocalDate.parse(tarih).plusDays(2).toString(),
            "aciklama", t.optString("aciklama"), "gerekce", t.optString("gerekce"));
    }

    static void onaylar(Map<String, Islem> m) {
        m.put("ym_onay_bekleyen", r -> {
            JSONArray a = new JSONArray();
            for (JSONObject t : s(r, "ym_onaylar")) if (onayBekliyor(r, t)) a.put(onayJson(r, t));
            return o("talepler", a);
        });
        m.put("ym_onay_taleplerim", r -> {
            JSONArray a = new JSONArray(), turler = new JSONArray();
            for (JSONObject t : s(r, "ym_onaylar")) if (t.optInt("talep_eden_id") == ben(r)) a.put(onayJson(r, t));
            for (JSONObject t : s(r, "ym_onay_turleri")) turler.put(o("id", t.optInt("id"), "ad", t.optString("ad"), "tutar", t.optBoolean("tutar")));
            return o("talepler", a, "turler", turler);
        });
        m.put("ym_onay_karar", r -> {
            JSONObject t = bul(r, "ym_onaylar", r.i("id"));
            if (!onayBekliyor(r, t)) throw new Hata(409, "Bu talep kararınızı beklemiyor.");
            String k = r.s("karar");
            String d = k.equals("onayla") ? "onaylandi" : k.equals("reddet") ? "reddedildi" : k.equals("geri") ? "geri" : null;
            if (d == null) throw new Hata(422, "Geçersiz karar.");
            if (!k.equals("onayla") && r.s("gerekce").trim().isEmpty()) throw new Hata(422, "Gerekçe yazın.");
            koy(t, "durum", d); koy(t, "gerekce", r.s("gerekce").trim()); koy(t, "karar_veren_id", ben(r));
            bildir(r, t.optInt("talep_eden_id"), "ON-" + t.optInt("id") + " " + ONDURUM.get(d), t.optString("baslik"), "Onay", "/ym/onaylar?id=" + t.optInt("id"));
            return o("mesaj", "ON-" + t.optInt("id") + ": " + ONDURUM.get(d) + ".");
        });
        m.put("ym_onay_olustur", r -> {
            JSONObject t = uuidIle(r, "ym_onaylar");
            if (t == null) {
                JSONObject tur = r.veri().bul("ym_onay_turleri", r.i("tur_id"));
                if (tur == null) throw new Hata(422, "Talep türünü seçin.");
                String baslik = zorunlu(r, "baslik", "Konuyu yazın.");
                Object tutar = JSONObject.NULL;
                if (tur.optBoolean("tutar")) {
                    if (r.d("tutar") <= 0) throw new Hata(422, "Tutarı yazın.");
                    tutar = r.d("tutar");
                }
                t = r.veri().ekle("ym_onaylar", o("uuid", r.s("uuid"), "tur_id", tur.optInt("id"), "baslik", baslik, "aciklama", r.s("aciklama"),
                    "tutar", tutar, "talep_eden_id", ben(r), "onaylayan_id", tur.optInt("onaylayan_id"), "durum", "beklemede",
                    "tarih", bugun(), "dosyalar", dosyalar(r, "ek")));
            }
            return o("talep", o("id", t.optInt("id"), "no", "ON-" + t.optInt("id")));
        });
    }

    // ---------------------------------------------------------------- requests / suggestions / complaints

    static final Map<String, String> TDURUM = Map.of("yeni", "Yeni", "inceleniyor", "İnceleniyor", "cozuldu", "Çözüldü",
        "hayata_gecti", "Hayata geçti", "reddedildi", "Reddedildi");

    static int benimDep(Istek r) { return r.hesap.optInt("ym_dep_id", 1); }

    static boolean talepGelen(Istek r, JSONObject t) {
        return t.optInt("hedef_dep_id") == benimDep(r) || t.optInt("atanan_id") == ben(r);
    }

    static void talepler(Map<String, Islem> m) {
        m.put("ym_talepler", r -> {
            boolean benim = "benim".equals(r.s("f"));
            JSONArray a = new JSONArray();
            for (JSONObject t : s(r, "ym_talepler")) {
                if (benim ? t.optInt("acan_id") != ben(r) || t.optBoolean("isimsiz") : !talepGelen(r, t)) continue;
                String ol = tarihAlan(t, "olusturma");
                int sla = "acil".equals(t.optString("aciliyet")) ? 1 : "yuksek".equals(t.optString("aciliyet")) ? 2 : 5;
                String hedef = ol.isEmpty() ? "" : LocalDate.parse(ol.substring(0, 10)).plusDays(sla).toString();
                a.put(o("no", "T-" + t.optInt("id"), "baslik", t.optString("baslik"), "tur", t.optString("tur"),
                    "tur_ad", TUR_AD.getOrDefault(t.optString("tur"), t.optString("tur")), "durum", t.optString("durum"),
                    "durum_ad", TDURUM.getOrDefault(t.optString("durum"), t.optString("durum")),
                    "sla_asildi", !hedef.isEmpty() && gunFark(hedef) < 0 && List.of("yeni", "inceleniyor").contains(t.optString("durum")),
                    "aciliyet", t.optString("aciliyet"), "oy", t.optInt("oy"), "departman", depAd(r, t.optInt("hedef_dep_id")),
                    "acan", t.optBoolean("isimsiz") ? "İsimsiz" : kisiAd(r, t.optInt("acan_id")), "olusturma", ol, "sla_hedef", hedef,
                    "cozum_notu", t.optString("cozum_notu")));
            }
            return o("talepler", a);
        });
        m.put("ym_talep_ac", r -> {
            JSONObject t = uuidIle(r, "ym_talepler");
            if (t == null) {
                String tur = r.s("tur");
                if (!List.of("talep", "oneri", "sikayet").contains(tur)) throw new Hata(422, "Kayıt türünü seçin.");
                if (r.veri().bul("ym_departmanlar", r.i("hedef_dep_id")) == null) throw new Hata(422, "Hedef departmanı seçin.");
                String baslik = zorunlu(r, "baslik", "Konuyu yazın.");
                boolean isimsiz = "1".equals(r.s("isimsiz")) && !tur.equals("talep");
                t = r.veri().ekle("ym_talepler", o("uuid", r.s("uuid"), "tur", tur, "hedef_dep_id", r.i("hedef_dep_id"), "kategori", r.s("kategori"),
                    "aciliyet", r.s("aciliyet").isEmpty() ? "normal" : r.s("aciliyet"), "baslik", baslik, "aciklama", r.s("aciklama"),
                    "isimsiz", isimsiz, "acan_id", isimsiz ? 0 : ben(r), "durum", "yeni", "oy", 0, "olusturma", simdi(), "dosyalar", dosyalar(r, "ek"),
                    "takip_kodu", isimsiz ? UUID.randomUUID().toString().substring(0, 8).toUpperCase() : ""));
            }
            JSONObject c = o("no", "T-" + t.optInt("id"));
            if (t.optBoolean("isimsiz")) koy(c, "takip_kodu", t.optString("takip_kodu"));
            return c;
        });
    }

    // ---------------------------------------------------------------- meetings

    static final Map<String, String> TPDURUM = Map.of("planli", "Planlı", "yapildi", "Yapıldı", "iptal", "İptal");

    static String yanitim(Istek r, JSONObject t) {
        JSONObject y = t.optJSONObject("yanitlar");
        return y == null ? "bekliyor" : y.optString(String.valueOf(ben(r)), "bekliyor");
    }

    static boolean yaklasan(JSONObject t) { return "planli".equals(t.optString("durum")) && gunFark(tarihAlan(t, "baslangic")) >= 0; }

    static String zaman(JSONObject t) {
        String b = tarihAlan(t, "baslangic");
        return b.isEmpty() ? "" : b.substring(0, 10) + " " + t.optString("saat", "10:00");
    }

    static void toplantilar(Map<String, Islem> m) {
        m.put("ym_toplantilar", r -> {
            int u = ben(r);
            if (r.i("id") > 0) {
                JSONObject t = bul(r, "ym_toplantilar", r.i("id"));
                JSONArray kararlar = new JSONArray(), katilimcilar = new JSONArray();
                JSONArray ki = t.optJSONArray("karar_gorevler");
                if (ki != null) for (int i = 0; i < ki.length(); i++) {
                    JSONObject g = r.veri().bul("ym_gorevler", ki.optInt(i));
                    if (g != null) kararlar.put(gorevSatir(r, g));
                }
                for (JSONObject k : liste(t.optJSONArray("katilimcilar"))) katilimcilar.put(k);
                katilimcilar.put(o("ad", ad(r.hesap), "yanit", yanitim(r, t), "katildi", "yapildi".equals(t.optString("durum")) ? (Object) true : JSONObject.NULL));
                return o("toplanti", o("no", "TP-" + t.optInt("id"), "konu", t.optString("konu"), "durum", t.optString("durum"),
                    "durum_ad", TPDURUM.getOrDefault(t.optString("durum"), ""), "tur_ad", t.optString("tur_ad"), "zaman", zaman(t),
                    "yer", t.optString("yer"), "duzenleyen", t.optString("duzenleyen"), "aciklama", t.optString("aciklama"), "link", t.optString("link"),
                    "yanit", yanitim(r, t), "tutanak", t.optBoolean("tutanak"), "tutanak_not", t.optString("tutanak_not"),
                    "tutanak_okundu", icinde(t.optJSONArray("okuyanlar"), u),
                    "gundem", t.optJSONArray("gundem") == null ? new JSONArray() : t.optJSONArray("gundem"), "kararlar", kararlar, "katilimcilar", katilimcilar));
            }
            boolean gecmis = "gecmis".equals(r.s("tip"));
            JSONArray a = new JSONArray();
            for (JSONObject t : s(r, "ym_toplantilar")) if (yaklasan(t) != gecmis)
                a.put(o("id", t.optInt("id"), "konu", t.optString("konu"), "durum", t.optString("durum"), "durum_ad", TPDURUM.getOrDefault(t.optString("durum"), ""),
                    "baslangic", tarihAlan(t, "baslangic"), "zaman", zaman(t), "yer", t.optString("yer"), "yanit", yanitim(r, t),
                    "tutanak", t.optBoolean("tutanak"), "tutanak_okundu", icinde(t.optJSONArray("okuyanlar"), u), "link", t.optString("link")));
            return o("toplantilar", a);
        });
        m.put("ym_toplanti_yanit", r -> {
            JSONObject t = bul(r, "ym_toplantilar", r.i("id"));
            if (!"planli".equals(t.optString("durum"))) throw new Hata(409, "Bu toplantı için yanıt verilemez.");
            if (!List.of("katilacak", "katilamayacak").contains(r.s("yanit"))) throw new Hata(422, "Geçersiz yanıt.");
            JSONObject y = t.optJSONObject("yanitlar");
            if (y == null) { y = new JSONObject(); koy(t, "yanitlar", y); }
            koy(y, String.valueOf(ben(r)), r.s("yanit"));
            if (!r.s("not").isEmpty()) dizi(t, "yanit_notlari").put(o("hesap_id", ben(r), "not", r.s("not")));
            return o("mesaj", r.s("yanit").equals("katilacak") ? "Katılımınız kaydedildi." : "Katılamayacağınız düzenleyene iletildi.");
        });
        m.put("ym_toplanti_okundu", r -> {
            JSONObject t = bul(r, "ym_toplantilar", r.i("id"));
            if (!t.optBoolean("tutanak")) throw new Hata(409, "Bu toplantının tutanağı yok.");
            if (!icinde(t.optJSONArray("okuyanlar"), ben(r))) dizi(t, "okuyanlar").put(ben(r));
            return o();
        });
    }

    // ---------------------------------------------------------------- field visits

    static final int YARICAP = 300, ESIK = 30;

    static double mesafe(double la1, double lo1, double la2, double lo2) {
        double r = 6371000, dla = Math.toRadians(la2 - la1), dlo = Math.toRadians(lo2 - lo1);
        double a = Math.sin(dla / 2) * Math.sin(dla / 2) + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) * Math.sin(dlo / 2) * Math.sin(dlo / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    static boolean benimKayit(Istek r, JSONObject x) { return x.optInt("hesap_id") == 0 || x.optInt("hesap_id") == ben(r); }

    static void ziyaret(Map<String, Islem> m) {
        m.put("ym_ziyaret_planim", r -> {
            JSONArray planlar = new JSONArray(), projeler = new JSONArray(), son = new JSONArray();
            for (JSONObject p : s(r, "ym_ziyaret_plan")) if (benimKayit(r, p) && "plan".equals(p.optString("durum")))
                planlar.put(o("id", p.optInt("id"), "proje", projeAd(r, p.optInt("proje_id")), "proje_id", p.optInt("proje_id"),
                    "plan_tarih", tarihAlan(p, "plan_tarih"), "amac", p.optString("amac")));
            List<JSONObject> ziyaretler = new ArrayList<>();
            for (JSONObject z : s(r, "ym_ziyaretler")) if (benimKayit(r, z)) ziyaretler.add(z);
            for (JSONObject p : s(r, "projeler")) {
                String sonZ = "", plan = "";
                for (JSONObject z : ziyaretler) if (z.optInt("proje_id") == p.optInt("id") && tarihAlan(z, "zaman").compareTo(sonZ) > 0) sonZ = tarihAlan(z, "zaman");
                for (int i = 0; i < planlar.length(); i++) {
                    JSONObject pl = planlar.getJSONObject(i);
                    if (pl.optInt("proje_id") == p.optInt("id") && (plan.isEmpty() || pl.optString("plan_tarih").compareTo(plan) < 0)) plan = pl.optString("plan_tarih");
                }
                int gun = sonZ.isEmpty() ? -1 : -gunFark(sonZ);
                projeler.put(o("id", p.optInt("id"), "ad", p.optString("ad"), "geciken", gun < 0 || gun > ESIK, "sonraki_plan", plan,
                    "son_ziyaret", sonZ, "gun", gun < 0 ? "" : String.valueOf(gun), "lat", enlem(p), "lng", boylam(p)));
            }
            ziyaretler.sort(Comparator.comparing((JSONObject z) -> tarihAlan(z, "zaman")).reversed());
            for (JSONObject z : ziyaretler) if (son.length() < 10)
                son.put(o("proje", projeAd(r, z.optInt("proje_id")), "ziyaret_zamani", tarihAlan(z, "zaman"), "plan_tarih", z.optString("plan_tarih"),
                    "konum_dogru", z.has("konum_dogru") ? z.opt("konum_dogru") : JSONObject.NULL, "mesafe_m", z.optString("mesafe_m")));
            return o("planlar", planlar, "projeler", projeler, "son", son, "esik_gun", ESIK, "yaricap_m", YARICAP);
        });
        m.put("ym_ziyaret_plan_ekle", r -> {
            if (r.veri().bul("projeler", r.i("proje_id")) == null) throw new Hata(422, "Proje seçin.");
            if (r.s("tarih").isEmpty() || gunFark(r.s("tarih")) < 0) throw new Hata(422, "Plan tarihi bugünden önce olamaz.");
            r.veri().ekle("ym_ziyaret_plan", o("hesap_id", ben(r), "proje_id", r.i("proje_id"), "plan_tarih", r.s("tarih"), "amac", r.s("amac"), "durum", "plan"));
            return o();
        });
        m.put("ym_ziyaret_kaydet", r -> {
            JSONObject z = uuidIle(r, "ym_ziyaretler");
            if (z == null) {
                int proje = r.i("proje_id");
                String planTarih = "";
                if (r.i("ziyaret_id") > 0) {
                    JSONObject p = bul(r, "ym_ziyaret_plan", r.i("ziyaret_id"));
                    proje = p.optInt("proje_id"); planTarih = tarihAlan(p, "plan_tarih"); koy(p, "durum", "yapildi");
                }
                JSONObject pr = proje > 0 ? r.veri().bul("projeler", proje) : null;
                if (pr == null) throw new Hata(422, "Ziyaret edilen proje bulunamadı.");
                z = r.veri().ekle("ym_ziyaretler", o("uuid", r.s("uuid"), "hesap_id", ben(r), "proje_id", proje, "plan_tarih", planTarih, "zaman", simdi(),
                    "kontrol_notlari", r.s("kontrol_notlari"), "personel_gorusme", r.s("personel_gorusme"), "musteri_yetkili", r.s("musteri_yetkili"),
                    "musteri_gorusme", r.s("musteri_gorusme"), "tespitler", r.s("tespitler"), "sure_dk", r.i("sure_dk"), "puan", r.s("puan"),
                    "lat", r.s("lat"), "lng", r.s("lng"), "dosyalar", dosyalar(r, "foto[]")));
                if (!r.s("lat").isEmpty() && !enlem(pr).isEmpty()) {
                    long d = Math.round(mesafe(r.d("lat"), r.d("lng"), Double.parseDouble(enlem(pr)), Double.parseDouble(boylam(pr))));
                    koy(z, "mesafe_m", String.valueOf(d)); koy(z, "konum_dogru", d <= YARICAP);
                }
            }
            String konum = !z.has("konum_dogru") ? "Konum doğrulanamadı." : z.optBoolean("konum_dogru")
                ? "Konum doğrulandı (" + z.optString("mesafe_m") + " m)." : "Konum proje alanının dışında (" + z.optString("mesafe_m") + " m).";
            return o("mesaj", "Ziyaret kaydedildi. " + konum + " " + z.optJSONArray("dosyalar").length() + " fotoğraf.");
        });
    }

    // ---------------------------------------------------------------- announcements

    static void duyurular(Map<String, Islem> m) {
        m.put("ym_duyurular", r -> {
            int u = ben(r);
            if (r.i("id") > 0) {
                JSONObject d = bul(r, "ym_duyurular", r.i("id"));
                // Announcements without a required acknowledgement count as read once opened.
                if (!d.optBoolean("okundu_zorunlu") && !icinde(d.optJSONArray("okuyanlar"), u)) dizi(d, "okuyanlar").put(u);
                return o("duyuru", o("baslik", d.optString("baslik"), "metin", d.optString("metin"), "onem_ad", d.optString("onem_ad"),
                    "tarih", tarihAlan(d, "tarih"), "yayinlayan", d.optString("yayinlayan"), "okundu", icinde(d.optJSONArray("okuyanlar"), u),
                    "okundu_zorunlu", d.optBoolean("okundu_zorunlu")));
            }
            JSONArray a = new JSONArray();
            for (JSONObject d : s(r, "ym_duyurular"))
                a.put(o("id", d.optInt("id"), "baslik", d.optString("baslik"), "ozet", d.optString("ozet"), "tarih", tarihAlan(d, "tarih"),
                    "yayinlayan", d.optString("yayinlayan"), "renk", d.optString("renk"), "onem", d.optString("onem"), "onem_ad", d.optString("onem_ad"),
                    "okundu", icinde(d.optJSONArray("okuyanlar"), u), "okundu_zorunlu", d.optBoolean("okundu_zorunlu")));
            return o("duyurular", a);
        });
        m.put("ym_duyuru_okundu", r -> {
            JSONObject d = bul(r, "ym_duyurular", r.i("id"));
            if (!icinde(d.optJSONArray("okuyanlar"), ben(r))) dizi(d, "okuyanlar").put(ben(r));
            return o();
        });
    }

    // ---------------------------------------------------------------- read-only lists

    static double oran(JSONObject h, double ger) {
        double hed = h.optDouble("hedef");
        if (hed == 0) return 0;
        double o = "dusuk".equals(h.optString("yon")) ? hed / Math.max(ger, 0.0001) : ger / hed;
        return Math.min(100, Math.round(100 * o));
    }

    static void listeler(Map<String, Islem> m) {
        m.put("ym_hedeflerim", r -> {
            String ay = r.s("ay").isEmpty() ? ay(0) : r.s("ay");
            int geri = 0;
            while (geri < 24 && !ay(-geri).equals(ay)) geri++;
            JSONArray hedefler = new JSONArray();
            JSONObject trend = new JSONObject();
            Object puanAy = JSONObject.NULL;
            for (int g = Math.min(geri + 2, 24); g >= geri; g--) {
                double top = 0, ag = 0;
                for (JSONObject h : s(r, "ym_hedefler")) {
                    Object ger = JSONObject.NULL;
                    if ("kapanan_gorev".equals(h.optString("kaynak"))) {
                        int n = 0;
                        for (JSONObject t : s(r, "ym_gorevler")) if (t.optInt("sorumlu_id") == ben(r) && "kapandi".equals(t.optString("durum"))) n++;
                        if (g == 0) ger = n;
                    } else {
                        JSONArray d = h.optJSONArray("degerler");
                        if (d != null && g < d.length() && !d.isNull(g)) ger = d.optDouble(g);
                    }
                    Object p = ger == JSONObject.NULL ? JSONObject.NULL : (Object) oran(h, ((Number) ger).doubleValue());
                    if (p != JSONObject.NULL) { top += ((Number) p).doubleValue() * h.optInt("agirlik"); ag += h.optInt("agirlik"); }
                    if (g == geri) hedefler.put(o("ad", h.optString("ad"), "kapsam", h.optString("kapsam"), "agirlik", h.optInt("agirlik"),
                        "otomatik", h.has("kaynak"), "yon", h.optString("yon"), "hedef", h.optDouble("hedef"), "gerceklesen", ger,
                        "birim", h.optString("birim"), "puan", p));
                }
                Object pu = ag == 0 ? JSONObject.NULL : (Object) (Math.round(top / ag * 10) / 10.0);
                koy(trend, ay(-g), pu);
                if (g == geri) puanAy = pu;
            }
            String[] adlar = {"Ocak", "Şubat", "Mart", "Nisan", "Mayıs", "Haziran", "Temmuz", "Ağustos", "Eylül", "Ekim", "Kasım", "Aralık"};
            return o("ay", ay, "ay_ad", adlar[Integer.parseInt(ay.substring(5, 7)) - 1] + " " + ay.substring(0, 4), "kullanici", ad(r.hesap),
                "puan", puanAy, "trend", trend, "hedefler", hedefler);
        });
        m.put("ym_uyum_yaklasan", r -> {
            int gun = r.i("gun") > 0 ? r.i("gun") : 30;
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject k : s(r, "ym_uyum")) if (gunFark(tarihAlan(k, "bitis")) <= gun) l.add(k);
            l.sort(Comparator.comparing((JSONObject k) -> tarihAlan(k, "bitis")));
            JSONArray a = new JSONArray();
            for (JSONObject k : l) {
                int kalan = gunFark(tarihAlan(k, "bitis"));
                a.put(o("ad", k.optString("ad"), "tur", k.optString("tur"), "ilgili", k.optString("ilgili"), "bitis", tarihAlan(k, "bitis"),
                    "kalan", kalan, "renk", kalan < 0 ? "#DC2626" : kalan <= 7 ? "#D97706" : "#2563EB", "sorumlu", k.optString("sorumlu"),
                    "salt_okunur", k.optBoolean("salt_okunur")));
            }
            return o("kalemler", a);
        });
        m.put("ym_egitimlerim", r -> {
            if (r.hesap.has("personel_kart") && !r.hesap.optBoolean("personel_kart")) return o("personel_kart", false, "egitimler", new JSONArray());
            JSONArray a = new JSONArray();
            for (JSONObject e : s(r, "ym_egitimler")) {
                String t = tarihAlan(e, "tarih");
                boolean yak = gunFark(t) >= 0;
                JSONObject x = o("baslik", e.optString("baslik"), "tarih", t, "sure_saat", e.optDouble("sure_saat"), "yer", e.optString("yer"),
                    "egitmen", e.optString("egitmen"), "tur", e.optString("tur"), "durum", yak ? "planli" : "tamamlandi",
                    "durum_ad", yak ? "Planlı" : "Tamamlandı", "yaklasan", yak, "katildi", yak ? JSONObject.NULL : e.opt("katildi"),
                    "basarili", yak ? JSONObject.NULL : e.opt("basarili"), "gecerlilik", e.optString("gecerlilik"), "sertifika_no", e.optString("sertifika_no"));
                a.put(x);
            }
            return o("personel_kart", true, "egitimler", a);
        });
        m.put("ym_riskli_musteriler", r -> {
            List<JSONObject> l = new ArrayList<>();
            for (JSONObject mu : s(r, "ym_riskli_musteriler")) {
                double skor = 0;
                for (JSONObject sg : liste(mu.optJSONArray("sinyaller"))) skor += sg.optDouble("puan");
                skor = Math.min(100, skor);
                l.add(o("unvan", mu.optString("unvan"), "skor", skor, "seviye", skor >= 60 ? "Yüksek" : skor >= 30 ? "Orta" : "Düşük",
                    "renk", skor >= 60 ? "#DC2626" : skor >= 30 ? "#D97706" : "#16A34A", "sinyaller", mu.optJSONArray("sinyaller")));
            }
            l.sort(Comparator.comparingDouble((JSONObject x) -> x.optDouble("skor")).reversed());
            JSONArray a = new JSONArray();
            for (JSONObject x : l) if (a.length() < (r.i("limit") > 0 ? r.i("limit") : 100)) a.put(x);
            return o("musteriler", a);
        });
    }

    // ---------------------------------------------------------------- secretary briefing and chat

    static JSONArray satirlar(List<JSONObject> l) { return new JSONArray(l); }

    static JSONObject brifing(Istek r) {
        JSONArray bolumler = new JSONArray();
        List<JSONObject> g = new ArrayList<>(), on = new ArrayList<>(), du = new ArrayList<>(), ol = new ArrayList<>();
        for (JSONObject t : s(r, "ym_gorevler")) if (t.optInt("sorumlu_id") == ben(r) && ACIK_GOREV.contains(t.optString("durum")) && !"tamamlandi".equals(t.optString("durum"))) {
            int f = gunFark(tarihAlan(t, "termin"));
            if (f <= 1) g.add(o("metin", "G-" + t.optInt("id") + " " + t.optString("baslik") + (f < 0 ? " — " + (-f) + " gün gecikti" : f == 0 ? " — bugün" : " — yarın"),
                "onem", f < 0 ? "yuksek" : "orta", "rota", "/ym/gorevler?id=" + t.optInt("id"), "url", ""));
        }
        for (JSONObject t : s(r, "ym_onaylar")) if (onayBekliyor(r, t))
            on.add(o("metin", "ON-" + t.optInt("id") + " " + t.optString("baslik") + " kararınızı bekliyor", "onem", "orta", "rota", "/ym/onaylar?id=" + t.optInt("id"), "url", ""));
        for (JSONObject d : s(r, "ym_duyurular")) if (d.optBoolean("okundu_zorunlu") && !icinde(d.optJSONArray("okuyanlar"), ben(r)))
            du.add(o("metin", d.optString("baslik") + " — okundu onayı bekleniyor", "onem", "orta", "rota", "/ym/duyurular?id=" + d.optInt("id"), "url", ""));
        for (JSONObject x : s(r, "ym_olaylar")) if (!"kapandi".equals(x.optString("durum")) && !x.optBoolean("ele_alindi"))
            ol.add(o("metin", "O-" + x.optInt("id") + " " + OTUR.getOrDefault(x.optString("tur"), "") + " ele alınmadı",
                "onem", "kritik".equals(x.optString("ciddiyet")) || "yuksek".equals(x.optString("ciddiyet")) ? "yuksek" : "orta", "rota", "/ym/olaylar?id=" + x.optInt("id"), "url", ""));
        Object[][] b = {{"📋", "Görevler", g}, {"✅", "Onaylar", on}, {"📢", "Duyurular", du}, {"⚠️", "Olaylar", ol}};
        int toplam = 0;
        String oncelik = "";
        for (Object[] x : b) {
            @SuppressWarnings("unchecked") List<JSONObject> l = (List<JSONObject>) x[2];
            if (l.isEmpty()) continue;
            toplam += l.size();
            for (JSONObject s : l) if (oncelik.isEmpty() && "yuksek".equals(s.optString("onem"))) oncelik = s.optString("metin");
            bolumler.put(o("ikon", x[0], "baslik", x[1], "satirlar", satirlar(l)));
        }
        if (oncelik.isEmpty()) oncelik = toplam == 0 ? "Bugün dikkat bekleyen konu yok." : toplam + " konu dikkatinizi bekliyor.";
        return o("toplam", toplam, "oncelik", oncelik, "ai", false, "bolumler", bolumler);
    }

    static void sekreterAcik(Istek r) {
        if (!ayar(r).optBoolean("sekreter", true)) throw new Hata(403, "Sanal sekreter firmanızda kapalı.");
    }

    static void sekreter(Map<String, Islem> m) {
        m.put("ym_brifing", r -> { sekreterAcik(r); return o("brifing", brifing(r)); });
        m.put("ym_sekreter_sor", r -> {
            sekreterAcik(r);
            String soru = zorunlu(r, "soru", "Sorunuzu yazın.").toLowerCase(java.util.Locale.forLanguageTag("tr"));
            JSONObject br = brifing(r);
            StringBuilder y = new StringBuilder();
            String bolum = soru.contains("görev") || soru.contains("gecik") ? "Görevler" : soru.contains("onay") ? "Onaylar"
                : soru.contains("duyuru") ? "Duyurular" : soru.contains("olay") ? "Olaylar" : null;
            for (JSONObject b : liste(br.optJSONArray("bolumler"))) if (bolum == null || bolum.equals(b.optString("baslik")))
                for (JSONObject s : liste(b.optJSONArray("satirlar"))) y.append("• ").append(s.optString("metin")).append('\n');
            String yanit = y.length() == 0 ? (bolum == null ? "Bugün dikkat bekleyen konu yok." : bolum + ": bekleyen konu yok.")
                : (bolum == null ? br.optInt("toplam") + " konu var:\n" : "") + y.toString().trim();
            return o("yanit", yanit);
        });
    }

    // ---------------------------------------------------------------- secretary files

    static int[] ilerleme(JSONObject d) {
        int t = 0, n = 0;
        for (JSONObject a : liste(d.optJSONArray("adimlar"))) { n++; if (!"bekliyor".equals(a.optString("durum"))) t++; }
        return new int[] {t, n};
    }

    static JSONObject dosyaKisa(Istek r, JSONObject d) {
        int[] il = ilerleme(d);
        boolean acik = d.optBoolean("acik", true);
        String termin = tarihAlan(d, "termin"), ol = tarihAlan(d, "olusturma");
        boolean gec = acik && !termin.isEmpty() && gunFark(termin) < 0;
        JSONArray bana = new JSONArray();
        for (JSONObject a : liste(d.optJSONArray("adimlar"))) if (a.optBoolean("yapabilir") && "bekliyor".equals(a.optString("durum"))) bana.put(a.optString("ad"));
        return o("id", d.optInt("id"), "baslik", d.optString("baslik"), "tur_ad", d.optString("tur_ad"), "ilerleme", new JSONArray(List.of(il[0], il[1])),
            "acik", acik, "gun", ol.isEmpty() ? 1 : 1 - gunFark(ol), "termin", termin, "bana", bana, "renk", d.optString("renk", "#2563EB"),
            "kirmizi", gec, "gecikti", gec, "durum_ad", !acik ? "Kapandı" : gec ? "Gecikmede" : "Açık", "durum_renk", !acik ? "#16A34A" : gec ? "#DC2626" : "#2563EB");
    }

    static JSONObject dosyaDetay(Istek r, JSONObject d) {
        JSONObject k = dosyaKisa(r, d);
        koy(k, "sorumlu", d.optString("sorumlu").isEmpty() ? ad(r.hesap) : d.optString("sorumlu"));
        koy(k, "konu", d.optString("konu")); koy(k, "olusturma", tarihAlan(d, "olusturma")); koy(k, "kapanis_nedeni", d.optString("kapanis_nedeni"));
        JSONArray adimlar = new JSONArray();
        for (JSONObject a : liste(d.optJSONArray("adimlar")))
            adimlar.put(o("id", a.optInt("id"), "ad", a.optString("ad"), "durum", a.optString("durum"), "oto", a.optBoolean("oto"),
                "sorumlu", a.optString("sorumlu"), "kanit", a.optString("kanit"), "sekreter", a.optBoolean("sekreter"),
                "yapabilir", a.optBoolean("yapabilir") && "bekliyor".equals(a.optString("durum")), "foto", a.optBoolean("foto")));
        return o("dosya", k, "adimlar", adimlar, "izin", o("not", d.optBoolean("acik", true)),
            "olaylar", d.optJSONArray("olaylar") == null ? new JSONArray() : d.optJSONArray("olaylar"), "web", "/panel/sekreter/dosya?id=" + d.optInt("id"));
    }

    static void ssDosya(Map<String, Islem> m) {
        m.put("ss_dosya_liste", r -> {
            JSONArray dosyalar = new JSONArray(), kapanan = new JSONArray();
            int gec = 0, hafta = 0;
            for (JSONObject d : s(r, "ss_dosyalar")) {
                JSONObject k = dosyaKisa(r, d);
                if (k.optBoolean("acik")) { dosyalar.put(k); if (k.optBoolean("gecikti")) gec++; }
                else if (-gunFark(tarihAlan(d, "kapanis")) <= 14) { kapanan.put(k); if (-gunFark(tarihAlan(d, "kapanis")) <= 7) hafta++; }
            }
            return o("avatar", "🤖", "ad", "Vela", "sayac", o("acik", dosyalar.length(), "gecikti", gec, "hafta", hafta), "dosyalar", dosyalar, "kapanan", kapanan);
        });
        m.put("ss_dosya_detay", r -> dosyaDetay(r, bul(r, "ss_dosyalar", r.i("id"))));
        m.put("ss_dosya_adim", r -> {
            JSONObject d = bul(r, "ss_dosyalar", r.i("id"));
            JSONObject adim = null;
            for (JSONObject a : liste(d.optJSONArray("adimlar"))) if (a.optInt("id") == r.i("adim_id")) adim = a;
            if (adim == null) throw new Hata(404, "Adım bulunamadı.");
            if (!adim.optBoolean("yapabilir") || !"bekliyor".equals(adim.optString("durum"))) throw new Hata(409, "Bu adımı tamamlayamazsınız.");
            if (adim.optBoolean("foto")) throw new Hata(422, "Bu adım fotoğraf ister; web'deki dosya sayfasından ekleyin.");
            koy(adim, "durum", "tamam"); koy(adim, "kanit", r.s("kanit").trim());
            dizi(d, "olaylar").put(o("zaman", simdi(), "kim", ad(r.hesap), "tur", "Adım", "metin", adim.optString("ad") + " tamamlandı"
                + (r.s("kanit").trim().isEmpty() ? "" : ": " + r.s("kanit").trim()), "renk", "#16A34A"));
            int[] il = ilerleme(d);
            if (il[0] == il[1]) {
                koy(d, "acik", false); koy(d, "kapanis", simdi()); koy(d, "kapanis_nedeni", "Tüm adımlar tamamlandı.");
                dizi(d, "olaylar").put(o("zaman", simdi(), "kim", "Vela", "tur", "Kapanış", "metin", "Dosya kapandı.", "renk", "#0F766E"));
            }
            return dosyaDetay(r, d);
        });
        m.put("ss_dosya_not", r -> {
            JSONObject d = bul(r, "ss_dosyalar", r.i("id"));
            String metin = zorunlu(r, "metin", "Notu yazın.");
            if (metin.length() > 1000) throw new Hata(422, "Not en çok 1000 karakter olabilir.");
            dizi(d, "olaylar").put(o("zaman", simdi(), "kim", ad(r.hesap), "tur", "Not", "metin", metin, "renk", "#2563EB"));
            return dosyaDetay(r, d);
        });
    }

    // ---------------------------------------------------------------- alarms, locations, operations summary

    /** Alarm rows come from the field staff's `sos` / `carpma` posts (table "alarmlar"). */
    static String zamanMetni(Object z) {
        String s = z == null ? "" : String.valueOf(z);
        if (s.matches("\\d{11,}")) return LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(Long.parseLong(s)), java.time.ZoneId.systemDefault()).format(ZF);
        if (s.matches("\\d{9,10}")) return LocalDateTime.ofInstant(java.time.Instant.ofEpochSecond(Long.parseLong(s)), java.time.ZoneId.systemDefault()).format(ZF);
        return s.length() >= 19 && s.charAt(10) == 'T' ? s.substring(0, 10) + " " + s.substring(11, 19) : s;
    }

    static String zamanVeya(JSONObject x, String k) {
        if (x.has(k + "_dk_once")) return LocalDateTime.now().minusMinutes(x.optInt(k + "_dk_once")).format(ZF);
        return zamanMetni(x.opt(k));
    }

    static boolean yakin(String zaman, long dakika) {
        try { return !LocalDateTime.parse(zaman, ZF).isBefore(LocalDateTime.now().minusMinutes(dakika)); }
        catch (Exception e) { return false; }
    }

    static List<JSONObject> acikAlarmlar(Istek r) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject a : s(r, "alarmlar"))
            if (a.optBoolean("acik", true) && yakin(zamanVeya(a, "zaman"), 7 * 24 * 60)) l.add(a);
        return l;
    }

    static void operasyon(Map<String, Islem> m) {
        m.put("alarmlar", r -> {
            JSONArray a = new JSONArray();
            List<JSONObject> l = acikAlarmlar(r);
            l.sort(Comparator.comparing((JSONObject x) -> zamanVeya(x, "zaman")).reversed());
            for (JSONObject x : l) {
                String tur = x.optString("tur", x.optString("a", "sos"));
                JSONObject h = x.optInt("hesap_id") > 0 ? r.veri().bul("hesaplar", x.optInt("hesap_id")) : null;
                String baslik = !x.optString("baslik").isEmpty() ? x.optString("baslik") : tur.equals("sos") ? "SOS — acil yardım çağrısı"
                    : tur.equals("carpma") ? "Çarpma / düşme algılandı" : "Alarm";
                a.put(o("tur", tur, "baslik", baslik, "renk", tur.equals("sos") ? "#DC2626" : "#D97706",
                    "proje", !x.optString("proje").isEmpty() ? x.optString("proje") : projeAd(r, x.optInt("proje_id")),
                    "personel", !x.optString("personel").isEmpty() ? x.optString("personel") : ad(h), "zaman", zamanVeya(x, "zaman"),
                    "metin", !x.optString("metin").isEmpty() ? x.optString("metin") : x.optString("mesaj"), "lat", x.optString("lat"), "lng", x.optString("lng")));
            }
            return o("adet", a.length(), "web", "https://panel.firma.test/alarmlar", "alarmlar", a);
        });
        m.put("saha_konumlar", r -> {
            int dk = 30;
            Map<Integer, JSONObject> son = new LinkedHashMap<>();
            for (JSONObject k : s(r, "konumlar")) {
                String z = zamanVeya(k, "zaman");
                if (!yakin(z, dk)) continue;
                JSONObject onceki = son.get(k.optInt("hesap_id"));
                if (onceki == null || zamanVeya(onceki, "zaman").compareTo(z) < 0) son.put(k.optInt("hesap_id"), k);
            }
            JSONArray a = new JSONArray();
            for (JSONObject k : son.values()) {
                JSONObject h = r.veri().bul("hesaplar", k.optInt("hesap_id"));
                a.put(o("ad", !k.optString("ad").isEmpty() ? k.optString("ad") : ad(h), "devriyede", k.optBoolean("devriyede"),
                    "proje_ad", !k.optString("proje_ad").isEmpty() ? k.optString("proje_ad") : projeAd(r, k.optInt("proje_id")),
                    "zaman", zamanVeya(k, "zaman"), "lat", k.optString("lat"), "lng", k.optString("lng")));
            }
            return o("dk", dk, "personel", a);
        });
        m.put("op_ozet", r -> {
            JSONObject o = opOzet(r);
            koy(o, "ai", ayar(r).optBoolean("ai", true));
            return o;
        });
        m.put("op_ai_ozet", r -> {
            JSONObject ay = ayar(r);
            if (!ay.optBoolean("ai", true)) throw new Hata(403, "Yapay zekâ özeti kapalı.");
            boolean onbellek = !"1".equals(r.s("yenile")) && !ay.optString("ai_metin").isEmpty();
            if (!onbellek) {
                JSONObject o = opOzet(r), v = o.getJSONObject("vardiya"), d = o.getJSONObject("devriye");
                StringBuilder t = new StringBuilder("Vardiya doluluğu " + (v.isNull("oran") ? "bilinmiyor" : "%" + v.optInt("oran"))
                    + ", eksik personel " + v.optInt("eksik") + ". Devriye nokta uyumu " + (d.isNull("uyum") ? "bilinmiyor" : "%" + d.optInt("uyum")) + ".");
                for (JSONObject x : liste(o.optJSONArray("talepler"))) if (x.optInt("adet") > 0) t.append(" ").append(x.optString("baslik")).append(": ").append(x.optInt("adet")).append(".");
                koy(ay, "ai_metin", t.toString()); koy(ay, "ai_zaman", simdi());
            }
            return o("metin", ay.optString("ai_metin"), "zaman", ay.optString("ai_zaman"), "onbellek", onbellek);
        });
    }

    /** Today's shifts (vardiya_plan, hafta_gunu 1 = Monday), check-ins (mesailer) and the last 7 days' patrols
     *  (devriyeler) of the field staff, per project; the required head count per project is ym_op_vardiya. */
    static JSONObject opOzet(Istek r) {
        JSONArray vp = new JSONArray(), dp = new JSONArray();
        int ger = 0, pla = 0, gel = 0, sah = 0, dv = 0, tam = 0, akt = 0, ok = 0, top = 0;
        int gun = LocalDate.now().getDayOfWeek().getValue();
        for (JSONObject p : s(r, "projeler")) {
            int id = p.optInt("id"), g = 0, pl = 0, c = 0, sa = 0;
            for (JSONObject v : s(r, "ym_op_vardiya")) if (v.optInt("proje_id") == id) g += v.optInt("gereken");
            for (JSONObject v : s(r, "vardiya_plan"))
                if (v.optInt("proje_id") == id && v.optInt("hafta_gunu") == gun && !v.optBoolean("hafta_tatili") && v.optString("izin_kod").isEmpty()) pl++;
            for (JSONObject m : s(r, "mesailer"))
                if (m.optInt("proje_id") == id && m.optString("baslangic").startsWith(bugun())) { c++; if (m.optString("bitis").isEmpty()) sa++; }
            if (g == 0) g = pl;
            ger += g; pla += pl; gel += c; sah += sa;
            if (g > 0 || c > 0) vp.put(o("proje", p.optString("ad"), "oran", g == 0 ? JSONObject.NULL : (Object) (c * 100 / g), "gereken", g, "gelen", c, "eksik", Math.max(0, g - c)));
            int d = 0, k = 0, t = 0;
            for (JSONObject x : s(r, "devriyeler")) {
                String b = x.optString("baslangic");
                if (x.optInt("proje_id") != id || b.length() < 10 || gunFark(b) < -7) continue;
                d++; if (x.optString("bitis").isEmpty()) akt++; else tam++;
                for (JSONObject n : liste(x.optJSONArray("noktalar"))) { t++; if (n.optBoolean("okundu")) k++; }
            }
            dv += d; ok += k; top += t;
            if (d > 0) dp.put(o("proje", p.optString("ad"), "oran", t == 0 ? JSONObject.NULL : (Object) (k * 100 / t), "devriye", d, "okunan", k, "toplam", t));
        }
        int acikOlay = 0, onay = 0, talep = 0;
        for (JSONObject x : s(r, "ym_olaylar")) if (!"kapandi".equals(x.optString("durum"))) acikOlay++;
        for (JSONObject x : s(r, "ym_onaylar")) if ("beklemede".equals(x.optString("durum"))) onay++;
        for (JSONObject x : s(r, "ym_talepler")) if ("yeni".equals(x.optString("durum"))) talep++;
        JSONArray talepler = new JSONArray();
        talepler.put(o("kod", "sos", "baslik", "Açık SOS / alarm", "adet", acikAlarmlar(r).size()));
        talepler.put(o("kod", "olay", "baslik", "Açık olay", "adet", acikOlay));
        talepler.put(o("kod", "onay", "baslik", "Onay bekleyen", "adet", onay));
        talepler.put(o("kod", "talep", "baslik", "Yeni talep", "adet", talep));
        return o("tarih", bugun(),
            "vardiya", o("oran", ger == 0 ? JSONObject.NULL : (Object) (gel * 100 / ger), "gereken", ger, "planlanan", pla, "gelen", gel, "sahada", sah,
                "eksik", Math.max(0, ger - gel), "projeler", vp),
            "devriye", o("donem", "son 7 gün", "uyum", top == 0 ? JSONObject.NULL : (Object) (ok * 100 / top), "devriye", dv, "tamamlanan", tam,
                "aktif", akt, "kacirilan", 0, "projeler", dp),
            "talepler", talepler);
    }
}
