package stub;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONObject;

/** Müşteri portalı (musteri/): ekstre, faturalar ve kartla ödeme, randevu/talep, servisler, teklifler,
 *  devriye raporu, vardiya. Yalnız giriş yapan müşterinin (hesap.cari_id) kayıtları. */
public final class AlanMusteri {
    static final int ADET = 10;
    static final DateTimeFormatter TR = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    static final DateTimeFormatter TR_SAAT = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");

    public static void kaydet(Map<String, Islem> m) {
        m.put("ekstre", AlanMusteri::ekstre);
        m.put("faturalar", AlanMusteri::faturalar);
        m.put("odeme", AlanMusteri::odeme);
        m.put("odeme_baslat", AlanMusteri::odemeBaslat);
        m.put("randevu", AlanMusteri::randevu);
        m.put("randevu_saatler", AlanMusteri::randevuSaatler);
        m.put("randevu_kaydet", r -> talepYaz(r, true));
        m.put("talep_kaydet", r -> talepYaz(r, false));
        sar(m, "servisler", AlanMusteri::servisler);
        sar(m, "servis", AlanMusteri::servis);
        sar(m, "teklifler", AlanMusteri::teklifler);
        sar(m, "devriye", AlanMusteri::devriye);
        sar(m, "devriye_detay", AlanMusteri::devriyeDetay);
        sar(m, "vardiya", AlanMusteri::vardiya);
        m.put("sayfa", AlanMusteri::sayfaGoster);
    }

    /** Personel tarafıyla ortak adlı işlemler: müşteri hesabı bu sınıfa, diğerleri önceki işleyiciye. */
    static void sar(Map<String, Islem> m, String ad, Islem h) {
        Islem onceki = m.get(ad);
        m.put(ad, r -> musteri(r) || onceki == null ? h.yap(r) : onceki.yap(r));
    }

    static boolean musteri(Istek r) throws Exception { return "musteri".equals(r.hesap.optString("tip")); }

    static int cari(Istek r) throws Exception {
        if (!musteri(r)) throw new Hata(403, "Bu bölüm müşteri hesapları içindir.");
        return r.hesap.optInt("cari_id");
    }

    static List<JSONObject> benim(Istek r, String tablo) throws Exception {
        int c = cari(r);
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject x : r.veri().satirlar(tablo)) if (x.optInt("cari_id") == c) l.add(x);
        return l;
    }

    static JSONObject benimBul(Istek r, String tablo, int id) throws Exception {
        JSONObject x = r.veri().bul(tablo, id);
        if (x == null || x.optInt("cari_id") != cari(r)) throw new Hata(404, "Kayıt bulunamadı.");
        return x;
    }

    /** Sayfalı liste: [sayfa]. dilimi "kayitlar" (ya da [anahtar]) olarak, kalan varsa devami=true. */
    static JSONObject sayfala(Istek r, List<JSONObject> l, String anahtar) throws Exception {
        int s = Math.max(1, r.i("sayfa"));
        int bas = Math.min(l.size(), (s - 1) * ADET), bit = Math.min(l.size(), s * ADET);
        return new JSONObject().put(anahtar, new JSONArray(l.subList(bas, bit))).put("devami", bit < l.size());
    }

    static String tl(double v) throws Exception { return String.format(new Locale("tr"), "%,.2f ₺", v); }

    static String tarih(String t) throws Exception {
        if (t == null || t.length() < 10) return t == null ? "" : t;
        LocalDate d = LocalDate.parse(t.substring(0, 10));
        return t.length() >= 16 ? TR_SAAT.format(LocalDateTime.parse(t.substring(0, 16).replace(' ', 'T'))) : TR.format(d);
    }

    static String simdi() throws Exception { return LocalDateTime.now().withSecond(0).withNano(0).toString().replace('T', ' '); }

    static JSONObject ayar(Istek r, String tablo) throws Exception {
        List<JSONObject> l = r.veri().satirlar(tablo);
        return l.isEmpty() ? new JSONObject() : l.get(0);
    }

    // ── Ekstre, faturalar, ödeme ──

    static double bakiye(Istek r) throws Exception {
        double b = 0;
        for (JSONObject h : benim(r, "cari_hareketler")) b += h.optDouble("borc", 0) - h.optDouble("alacak", 0);
        return b;
    }

    static double kalan(JSONObject f) throws Exception { return Math.max(0, f.optDouble("tutar", 0) - f.optDouble("odenen", 0)); }

    static JSONObject ekstre(Istek r) throws Exception {
        List<JSONObject> h = benim(r, "cari_hareketler");
        h.sort(Comparator.comparing(x -> x.optString("tarih")));
        double bak = 0, borc = 0, alacak = 0;
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject x : h) {
            borc += x.optDouble("borc", 0); alacak += x.optDouble("alacak", 0);
            bak += x.optDouble("borc", 0) - x.optDouble("alacak", 0);
            l.add(0, new JSONObject().put("tarih", tarih(x.optString("tarih"))).put("belge_no", x.optString("belge_no"))
                .put("borc", x.optDouble("borc", 0)).put("alacak", x.optDouble("alacak", 0))
                .put("aciklama", x.optString("aciklama")).put("bakiye", bak).put("vade", tarih(x.optString("vade"))));
        }
        return sayfala(r, l, "hareketler").put("son_bakiye", bak).put("son_bakiye_metin", tl(bak))
            .put("toplam_borc", borc).put("toplam_alacak", alacak);
    }

    static JSONObject faturalar(Istek r) throws Exception {
        boolean kart = ayar(r, "musteri_ayar").optBoolean("odeme");
        String bugun = LocalDate.now().toString();
        List<JSONObject> l = new ArrayList<>();
        double acik = 0;
        List<JSONObject> f = benim(r, "faturalar");
        f.sort(Comparator.comparing((JSONObject x) -> x.optString("tarih")).reversed());
        for (JSONObject x : f) {
            double k = kalan(x);
            acik += k;
            if ("acik".equals(r.s("f")) && k <= 0.009) continue;
            l.add(new JSONObject().put("id", x.optInt("id")).put("no", x.optString("no")).put("tutar", tl(x.optDouble("tutar")))
                .put("tarih", tarih(x.optString("tarih"))).put("vade", tarih(x.optString("vade"))).put("kalan", k)
                .put("gecikti", k > 0.009 && x.optString("vade").compareTo(bugun) < 0)
                .put("odenebilir", kart && k > 0.009).put("link", sayfa(r, "fatura", x)));
        }
        double b = bakiye(r);
        return sayfala(r, l, "kayitlar").put("odeme", kart).put("bakiye", b).put("bakiye_metin", tl(b)).put("acik_toplam", acik);
    }

    /** Ödenecek tutar ve ödenebilirlik; ödenemiyorsa "mesaj". */
    static JSONObject borc(Istek r) throws Exception {
        JSONObject a = ayar(r, "musteri_ayar");
        JSONObject o = new JSONObject().put("kismi", a.optBoolean("kismi")).put("odenebilir", true);
        double t;
        if ("fatura".equals(r.s("t"))) {
            JSONObject f = benimBul(r, "faturalar", r.i("id"));
            t = kalan(f);
            o.put("fatura", f.optString("no"));
        } else t = bakiye(r);
        o.put("tutar", Math.round(t * 100) / 100.0);
        if (!a.optBoolean("odeme")) o.put("odenebilir", false).put("mesaj", "Kartla ödeme bu firmada kapalı.");
        else if (t <= 0.009) o.put("odenebilir", false).put("mesaj", "Ödenecek borç yok.");
        return o;
    }

    static JSONObject odeme(Istek r) throws Exception { return borc(r); }

    static JSONObject odemeBaslat(Istek r) throws Exception {
        JSONObject b = borc(r);
        if (!b.optBoolean("odenebilir")) throw new Hata(400, b.optString("mesaj"));
        double t = b.optDouble("tutar");
        if (!r.s("tutar").isEmpty()) {
            double g = r.d("tutar");
            if (!b.optBoolean("kismi") || g < 1 || g > t + 0.001) throw new Hata(400, "Geçersiz tutar.");
            t = g;
        }
        JSONObject o = r.veri().ekle("odemeler", new JSONObject().put("cari_id", cari(r)).put("t", r.s("t"))
            .put("fatura_id", "fatura".equals(r.s("t")) ? r.i("id") : 0).put("tutar", t)
            .put("durum", "bekliyor").put("tarih", simdi()));
        return new JSONObject().put("url", sayfa(r, "odeme", o));
    }

    // ── Web sayfaları (uygulama içi WebActivity'de açılır; anahtar yerine satırın belirteci) ──

    static final Map<String, String> SAYFALAR = Map.of("fatura", "faturalar", "teklif", "teklifler", "servis", "servisler", "odeme", "odemeler");

    static String sayfa(Istek r, String t, JSONObject x) throws Exception {
        if (x.optString("belirtec").isEmpty()) x.put("belirtec", UUID.randomUUID().toString().replace("-", ""));
        return r.sunucu.adres() + "/mobil_api.php?a=sayfa&t=" + t + "&id=" + x.optInt("id") + "&b=" + x.optString("belirtec");
    }

    static String esc(String s) throws Exception { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"); }

    /** Ödeme sayfası: bu makinede kart ödeme sağlayıcısı yok, ödeme alınmaz (kayıt "bekliyor" kalır). Teklif
     *  sayfası: yanıt bekleyen teklif buradan onaylanır ya da reddedilir. */
    static JSONObject sayfaGoster(Istek r) throws Exception {
        String tablo = SAYFALAR.get(r.s("t"));
        JSONObject x = tablo == null ? null : r.veri().bul(tablo, r.i("id"));
        if (x == null || x.optString("belirtec").isEmpty() || !x.optString("belirtec").equals(r.s("b")))
            throw new Hata(404, "Sayfa bulunamadı.");
        StringBuilder h = new StringBuilder("<!doctype html><meta charset=utf-8><body style='font-family:sans-serif'>");
        switch (r.s("t")) {
            case "odeme" -> h.append("<h2>Kartla ödeme</h2><p>Tutar: ").append(tl(x.optDouble("tutar")))
                .append("</p><p>Ödeme sağlayıcısına bağlanılamadı; ödeme alınmadı.</p>");
            case "fatura" -> h.append("<h2>Fatura ").append(esc(x.optString("no"))).append("</h2><p>Tarih: ").append(tarih(x.optString("tarih")))
                .append("<br>Tutar: ").append(tl(x.optDouble("tutar"))).append("<br>Kalan: ").append(tl(kalan(x))).append("</p>");
            case "servis" -> h.append("<h2>Servis ").append(esc(x.optString("fis_no"))).append("</h2><p>")
                .append(esc(x.optString("cihaz"))).append("<br>").append(esc(x.optString("durum"))).append("</p>");
            default -> {
                String y = r.s("yanit");
                if ("gonderildi".equals(x.optString("durum")) && (y.equals("onay") || y.equals("red")))
                    x.put("durum", y.equals("onay") ? "onaylandi" : "reddedildi");
                h.append("<h2>Teklif ").append(esc(x.optString("no"))).append("</h2><p>").append(esc(x.optString("konu")))
                    .append("<br>Tutar: ").append(tl(x.optDouble("tutar"))).append("</p>");
                String u = "?a=sayfa&t=teklif&id=" + x.optInt("id") + "&b=" + x.optString("belirtec") + "&yanit=";
                if ("gonderildi".equals(x.optString("durum")) && !gecti(x))
                    h.append("<p><a href='").append(u).append("onay'>Onayla</a> · <a href='").append(u).append("red'>Reddet</a></p>");
                else h.append("<p>Durum: ").append(esc(x.optString("durum"))).append("</p>");
            }
        }
        return r.ham(h.toString().getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8");
    }

    // ── Randevu ve talep ──

    static int dolu(Istek r, String zaman) throws Exception {
        int n = 0;
        for (JSONObject t : r.veri().satirlar("servis_talepleri")) if (zaman.equals(t.optString("zaman"))) n++;
        return n;
    }

    static JSONArray saatler(Istek r, String gun) throws Exception {
        JSONObject a = ayar(r, "randevu_ayar");
        JSONArray s = a.optJSONArray("saatler"), l = new JSONArray();
        for (int i = 0; s != null && i < s.length(); i++) {
            String z = gun + " " + s.optString(i);
            l.put(new JSONObject().put("saat", s.optString(i)).put("zaman", z)
                .put("bos", Math.max(0, a.optInt("kapasite", 1) - dolu(r, z))));
        }
        return l;
    }

    static JSONObject randevu(Istek r) throws Exception {
        JSONObject a = ayar(r, "randevu_ayar");
        JSONArray gunler = new JSONArray();
        for (int i = 1; i <= a.optInt("gun_sayisi", 7); i++) {
            LocalDate d = LocalDate.now().plusDays(i);
            if (d.getDayOfWeek().getValue() == 7) continue;
            int bos = 0;
            JSONArray s = saatler(r, d.toString());
            for (int j = 0; j < s.length(); j++) bos += s.getJSONObject(j).optInt("bos");
            gunler.put(new JSONObject().put("gun", d.toString()).put("bos", bos));
        }
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject t : benim(r, "servis_talepleri")) {
            JSONObject sv = t.optInt("servis_id") > 0 ? r.veri().bul("servisler", t.optInt("servis_id")) : null;
            l.add(0, new JSONObject().put("servis_id", t.optInt("servis_id")).put("durum", sv != null ? sv.optString("durum") : t.optString("durum"))
                .put("cihaz", String.join(" ", t.optString("cihaz_turu"), t.optString("marka"), t.optString("model")).trim())
                .put("ariza", t.optString("ariza")).put("randevu", tarih(t.optString("zaman"))).put("tercih", "")
                .put("tarih", tarih(t.optString("tarih"))).put("fis_no", sv != null ? sv.optString("fis_no") : ""));
        }
        return sayfala(r, l, "talepler").put("aktif", a.optBoolean("aktif")).put("yerinde", a.optBoolean("yerinde"))
            .put("adres", r.veri().bul("cariler", cari(r)) == null ? "" : r.veri().bul("cariler", cari(r)).optString("adres")).put("gunler", gunler)
            .put("cihaz_turleri", a.optJSONArray("cihaz_turleri") != null ? a.optJSONArray("cihaz_turleri") : new JSONArray());
    }

    static JSONObject randevuSaatler(Istek r) throws Exception {
        cari(r);
        return new JSONObject().put("saatler", saatler(r, r.s("gun")));
    }

    static JSONObject talepYaz(Istek r, boolean randevu) throws Exception {
        int c = cari(r);
        if (r.s("ariza").isBlank()) throw new Hata(400, "Arızayı yazın.");
        JSONObject t = new JSONObject().put("cari_id", c).put("servis_tipi", r.s("servis_tipi")).put("adres", r.s("adres"))
            .put("cihaz_turu", r.s("cihaz_turu")).put("marka", r.s("marka")).put("model", r.s("model"))
            .put("ariza", r.s("ariza")).put("tarih", simdi()).put("servis_id", 0);
        if (randevu) {
            boolean var = false;
            JSONArray s = saatler(r, r.s("zaman").length() >= 10 ? r.s("zaman").substring(0, 10) : "");
            for (int i = 0; i < s.length(); i++)
                if (s.getJSONObject(i).optString("zaman").equals(r.s("zaman")) && s.getJSONObject(i).optInt("bos") > 0) var = true;
            if (!var) throw new Hata(409, "Seçtiğiniz saat doldu, başka bir saat seçin.");
            r.veri().ekle("servis_talepleri", t.put("zaman", r.s("zaman")).put("durum", "Onay bekliyor"));
            return new JSONObject().put("mesaj", "Randevunuz alındı: " + tarih(r.s("zaman")) + ". Firma onaylayınca size bilgi verilir.");
        }
        r.veri().ekle("servis_talepleri", t.put("telefon", r.s("telefon")).put("durum", "Yeni talep"));
        return new JSONObject().put("mesaj", "Talebiniz alındı. Firma en kısa sürede sizinle iletişime geçecek.");
    }

    // ── Servis kayıtları ──

    static JSONObject servisler(Istek r) throws Exception {
        String f = r.s("f"), q = r.s("q").toLowerCase(new Locale("tr"));
        List<JSONObject> l = new ArrayList<>();
        int tum = 0, acik = 0;
        List<JSONObject> sv = benim(r, "servisler");
        sv.sort(Comparator.comparing((JSONObject x) -> x.optInt("id")).reversed());
        for (JSONObject x : sv) {
            boolean kapali = x.optBoolean("kapali");
            tum++; if (!kapali) acik++;
            if ("acik".equals(f) && kapali || "kapali".equals(f) && !kapali) continue;
            String ara = String.join(" ", x.optString("fis_no"), x.optString("cihaz"), x.optString("marka"), x.optString("seri_no"))
                .toLowerCase(new Locale("tr"));
            if (!q.isEmpty() && !ara.contains(q)) continue;
            l.add(new JSONObject().put("id", x.optInt("id")).put("fis_no", x.optString("fis_no")).put("durum", x.optString("durum"))
                .put("renk", x.optString("renk")).put("cihaz", x.optString("cihaz")).put("seri_no", x.optString("seri_no"))
                .put("kabul", tarih(x.optString("kabul"))).put("tutar", x.has("toplam") ? tl(x.optDouble("toplam")) : "")
                .put("hazir", x.optBoolean("hazir")));
        }
        return sayfala(r, l, "kayitlar").put("sayilar", new JSONObject().put("tum", tum).put("acik", acik));
    }

    /** Kayıt; servis alanının satırdaki müşteri kopyaları (islemler, fotolar, belgeler, gecmis) ve durum adımları. */
    static JSONObject servis(Istek r) throws Exception {
        JSONObject x = benimBul(r, "servisler", r.i("id"));
        JSONObject s = new JSONObject(x.toString());
        JSONArray adim = new JSONArray(), gec = new JSONArray(), g = x.optJSONArray("gecmis");
        for (JSONObject d : r.veri().satirlar("servis_durumlar"))
            if (!d.optBoolean("kapanis") || d.optInt("id") == x.optInt("durum_id"))
                adim.put(new JSONObject().put("ad", d.optString("ad")).put("renk", d.optString("renk"))
                    .put("tamam", x.optBoolean("kapali") || d.optInt("id") <= x.optInt("durum_id")));
        for (int i = 0; g != null && i < g.length(); i++)
            gec.put(new JSONObject(g.getJSONObject(i).toString()).put("zaman", tarih(g.getJSONObject(i).optString("zaman"))));
        s.put("kabul", tarih(x.optString("kabul"))).put("tahmini_teslim", tarih(x.optString("tahmini_teslim")))
            .put("teslim", tarih(x.optString("teslim"))).put("adimlar", adim).put("gecmis", gec)
            .put("onay_limiti", x.has("onay_limiti") ? tl(x.optDouble("onay_limiti")) : "")
            .put("toplam", x.has("toplam") ? tl(x.optDouble("toplam")) : "")
            .put("takip_link", sayfa(r, "servis", x));
        return new JSONObject().put("servis", s);
    }

    // ── Teklifler ──

    static JSONObject teklifler(Istek r) throws Exception {
        String f = r.s("f");
        List<JSONObject> l = new ArrayList<>();
        int tum = 0, bekleyen = 0;
        List<JSONObject> t = benim(r, "teklifler");
        t.sort(Comparator.comparing((JSONObject x) -> x.optInt("id")).reversed());
        for (JSONObject x : t) {
            if ("taslak".equals(x.optString("durum"))) continue;
            boolean bekliyor = "gonderildi".equals(x.optString("durum"));
            boolean gecti = gecti(x);
            tum++; if (bekliyor && !gecti) bekleyen++;
            if ("bekleyen".equals(f) && !(bekliyor && !gecti) || "sonuc".equals(f) && bekliyor) continue;
            l.add(new JSONObject().put("no", x.optString("no")).put("konu", x.optString("konu"))
                .put("durum", bekliyor ? (gecti ? "Süresi geçti" : "Yanıt bekliyor") : "onaylandi".equals(x.optString("durum")) ? "Onaylandı" : "Reddedildi")
                .put("renk", bekliyor ? (gecti ? "#5B6B86" : "#D97706") : "onaylandi".equals(x.optString("durum")) ? "#12A150" : "#DC2626")
                .put("tutar", tl(x.optDouble("tutar"))).put("tarih", tarih(x.optString("tarih")))
                .put("gecerlilik", tarih(x.optString("gecerlilik"))).put("suresi_gecti", gecti).put("yanit_bekliyor", bekliyor)
                .put("link", sayfa(r, "teklif", x)));
        }
        return sayfala(r, l, "kayitlar").put("sayilar", new JSONObject().put("tum", tum).put("bekleyen", bekleyen));
    }

    static boolean gecti(JSONObject x) throws Exception {
        return !x.optString("gecerlilik").isEmpty() && x.optString("gecerlilik").compareTo(LocalDate.now().toString()) < 0;
    }

    // ── Devriye ve vardiya (müşterinin projeleri) ──

    static List<JSONObject> projeler(Istek r) throws Exception { return benim(r, "projeler"); }

    static boolean projemde(Istek r, int proje) throws Exception {
        for (JSONObject p : projeler(r)) if (p.optInt("id") == proje) return true;
        return false;
    }

    static JSONArray projeListe(Istek r) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject p : projeler(r)) a.put(new JSONObject().put("id", p.optInt("id")).put("ad", p.optString("ad")));
        return a;
    }

    static String projeAd(Istek r, int id) throws Exception {
        JSONObject p = r.veri().bul("projeler", id);
        return p == null ? "" : p.optString("ad");
    }

    static String sure(JSONObject d) throws Exception {
        if (d.optString("bitis").isEmpty()) return "";
        long dk = java.time.Duration.between(LocalDateTime.parse(d.optString("baslangic").replace(' ', 'T')),
            LocalDateTime.parse(d.optString("bitis").replace(' ', 'T'))).toMinutes();
        return dk >= 60 ? dk / 60 + " sa " + dk % 60 + " dk" : dk + " dk";
    }

    static JSONObject devriye(Istek r) throws Exception {
        cari(r);
        String bas = r.s("bas"), bit = r.s("bit");
        int toplam = 0, okunan = 0, adet = 0, tamam = 0;
        List<JSONObject> l = new ArrayList<>();
        List<JSONObject> dv = r.veri().satirlar("devriyeler");
        dv.sort(Comparator.comparing((JSONObject x) -> x.optString("baslangic")).reversed());
        for (JSONObject d : dv) {
            int p = d.optInt("proje_id");
            String g = d.optString("baslangic");
            if (!projemde(r, p) || !r.s("proje").isEmpty() && r.i("proje") != p) continue;
            if (g.length() < 10 || !bas.isEmpty() && g.substring(0, 10).compareTo(bas) < 0 || !bit.isEmpty() && g.substring(0, 10).compareTo(bit) > 0) continue;
            JSONArray n = d.optJSONArray("noktalar");
            int ok = 0, top = n == null ? 0 : n.length();
            for (int i = 0; i < top; i++) if (n.getJSONObject(i).optBoolean("okundu")) ok++;
            boolean suruyor = d.optString("bitis").isEmpty();
            adet++; toplam += top; okunan += ok; if (!suruyor) tamam++;
            l.add(new JSONObject().put("id", d.optInt("id")).put("tarih", tarih(g)).put("suruyor", suruyor).put("okunan", ok)
                .put("toplam", top).put("proje", projeAd(r, p)).put("personel", d.optString("personel")).put("sure", sure(d)));
        }
        return new JSONObject().put("kayitlar", new JSONArray(l)).put("projeler", projeListe(r))
            .put("ozet", new JSONObject().put("toplam", toplam).put("okunan", okunan).put("devriye", adet).put("tamam", tamam));
    }

    static JSONObject devriyeDetay(Istek r) throws Exception {
        cari(r);
        JSONObject d = r.veri().bul("devriyeler", r.i("id"));
        if (d == null || !projemde(r, d.optInt("proje_id"))) throw new Hata(404, "Devriye bulunamadı.");
        JSONArray n = d.optJSONArray("noktalar"), np = new JSONArray();
        for (int i = 0; n != null && i < n.length(); i++) {
            JSONObject x = n.getJSONObject(i);
            np.put(new JSONObject(x.toString()).put("zaman", tarih(x.optString("zaman"))));
        }
        return new JSONObject().put("devriye", new JSONObject().put("proje", projeAd(r, d.optInt("proje_id")))
            .put("personel", d.optString("personel")).put("baslangic", tarih(d.optString("baslangic")))
            .put("bitis", tarih(d.optString("bitis"))).put("sure", sure(d)).put("noktalar", np));
    }

    static String kisi(Istek r, int hesap) throws Exception {
        JSONObject h = r.veri().bul("hesaplar", hesap);
        return h == null ? "" : h.optString("ad");
    }

    /** Saha alanının haftalık planı (vardiya_plan: hafta_gunu) ve mesai kayıtları (mesailer), müşterinin projelerinde. */
    static JSONObject vardiya(Istek r) throws Exception {
        cari(r);
        JSONObject o = new JSONObject().put("projeler", projeListe(r)).put("sekme", r.s("s").equals("puantaj") ? "puantaj" : "plan");
        int proje = r.i("proje");
        List<JSONObject> pl = new ArrayList<>();
        for (JSONObject v : r.veri().satirlar("vardiya_plan"))
            if (projemde(r, v.optInt("proje_id")) && (proje == 0 || v.optInt("proje_id") == proje)) pl.add(v);
        if (o.getString("sekme").equals("plan")) {
            LocalDate g = r.s("bas").isEmpty() ? LocalDate.now() : LocalDate.parse(r.s("bas"));
            LocalDate bas = g.minusDays(g.getDayOfWeek().getValue() - 1);
            JSONArray gunler = new JSONArray();
            for (int i = 0; i < 7; i++) {
                JSONArray vl = new JSONArray();
                for (JSONObject v : pl) if (v.optInt("hafta_gunu") == i + 1)
                    vl.put(new JSONObject().put("kod", v.optString("vardiya_kod")).put("vardiya", v.optString("vardiya_ad"))
                        .put("renk", v.optString("renk")).put("personel", kisi(r, v.optInt("hesap_id")))
                        .put("saat", v.optString("baslangic").isEmpty() ? "" : v.optString("baslangic") + "–" + v.optString("bitis"))
                        .put("gorev", projeAd(r, v.optInt("proje_id"))));
                gunler.put(new JSONObject().put("tarih", bas.plusDays(i).toString()).put("vardiyalar", vl));
            }
            return o.put("bas", bas.toString()).put("bit", bas.plusDays(6).toString()).put("gunler", gunler);
        }
        String ay = r.s("ay").isEmpty() ? LocalDate.now().toString().substring(0, 7) : r.s("ay");
        LocalDate ilk = LocalDate.parse(ay + "-01"), bugun = LocalDate.now();
        JSONObject kisiler = new JSONObject(), kodlar = new JSONObject();
        for (LocalDate d = ilk; d.getMonthValue() == ilk.getMonthValue() && !d.isAfter(bugun); d = d.plusDays(1))
            for (JSONObject v : pl) {
                if (v.optInt("hafta_gunu") != d.getDayOfWeek().getValue()) continue;
                boolean geldi = false;
                for (JSONObject m : r.veri().satirlar("mesailer"))
                    if (m.optInt("hesap_id") == v.optInt("hesap_id") && m.optString("baslangic").startsWith(d.toString())) geldi = true;
                String kod = v.optBoolean("hafta_tatili") || geldi ? v.optString("vardiya_kod") : "Y";
                String ad = kisi(r, v.optInt("hesap_id"));
                if (!kisiler.has(ad)) kisiler.put(ad, new JSONObject().put("ad", ad).put("gorev", projeAd(r, v.optInt("proje_id"))).put("gunler", new JSONObject()));
                kisiler.getJSONObject(ad).getJSONObject("gunler").put(d.toString(), kod);
                kodlar.put(kod, new JSONObject().put("kod", kod).put("ad", kod.equals("Y") ? "Gelmedi" : v.optString("vardiya_ad"))
                    .put("renk", kod.equals("Y") ? "#DC2626" : v.optString("renk")));
            }
        JSONArray p = new JSONArray(), k = new JSONArray();
        for (java.util.Iterator<String> it = kisiler.keys(); it.hasNext(); ) p.put(kisiler.get(it.next()));
        for (java.util.Iterator<String> it = kodlar.keys(); it.hasNext(); ) k.put(kodlar.get(it.next()));
        String ayAd = ilk.getMonth().getDisplayName(java.time.format.TextStyle.FULL, new Locale("tr"));
        return o.put("ay", ay).put("ay_ad", ayAd.substring(0, 1).toUpperCase(new Locale("tr")) + ayAd.substring(1) + " " + ilk.getYear())
            .put("gun_sayisi", ilk.lengthOfMonth()).put("kodlar", k).put("personel", p);
    }
}
