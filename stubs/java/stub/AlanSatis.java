/*
 * Registers named handlers in a map of Islem for customer search and detail, customer notes with
 * reminders, payments, device lookup and new service records, stock search, sales and quotes; they
 * read and update JSON rows through r.veri() and answer with a JSONObject.
 */
package stub;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/** Customers, notes, payments, new service records, stock search, sales and quotes. */
public final class AlanSatis {
    private AlanSatis() {}

    static final Locale TR = new Locale("tr");
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
    static final DateTimeFormatter GOS = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm");

    public static void kaydet(Map<String, Islem> m) {
        m.put("cari_ara", AlanSatis::cariAra);
        m.put("cari", AlanSatis::cari);
        m.put("takiplerim", AlanSatis::takiplerim);
        m.put("cari_not_ekle", AlanSatis::notEkle);
        m.put("cari_not_islem", AlanSatis::notIslem);
        m.put("hesaplar", r -> new JSONObject().put("kayitlar", new JSONArray(r.veri().satirlar("kasalar"))));
        m.put("tahsilat", AlanSatis::tahsilat);
        m.put("cari_cihazlar", AlanSatis::cariCihazlar);
        m.put("seri_gecmis", AlanSatis::seriGecmis);
        m.put("servis_ac", AlanSatis::servisAc);
        m.put("stok_ara", AlanSatis::stokAra);
        m.put("depolar", r -> {
            JSONArray a = new JSONArray();
            for (JSONObject d : r.veri().satirlar("depolar")) a.put(new JSONObject().put("id", d.getInt("id")).put("ad", d.optString("ad")));
            return new JSONObject().put("kayitlar", a);
        });
        m.put("satis_olustur", AlanSatis::satisOlustur);
        m.put("teklif_olustur", AlanSatis::teklifOlustur);
        m.put("teklifler", AlanSatis::teklifler);
    }

    // ---- helpers -------------------------------------------------------------------------------

    static String tl(double n) { return String.format(TR, "%,.2f TL", n); }
    static String kucuk(String s) { return s == null ? "" : s.toLowerCase(TR); }
    static String simdi() { return LocalDateTime.now().format(ISO); }
    static String gos(String iso) throws Exception {
        if (iso == null || iso.length() < 16) return "";
        return LocalDateTime.parse(iso.substring(0, 16).replace('T', ' '), ISO).format(GOS);
    }
    static double sayi(String t) {
        t = t.trim();
        if (t.contains(",")) t = t.replace(".", "").replace(',', '.');
        try { return Double.parseDouble(t); } catch (NumberFormatException e) { return Double.NaN; }
    }

    static JSONObject cariBul(Istek r, int id) throws Exception {
        JSONObject c = r.veri().bul("cariler", id);
        if (c == null) throw new Hata(404, "Müşteri bulunamadı.");
        return c;
    }

    /** Balance: debts minus credits of the customer's account movements, less paid card payments. */
    static double bakiye(Istek r, int cari) throws Exception {
        double b = 0;
        for (JSONObject h : r.veri().satirlar("cari_hareketler"))
            if (h.optInt("cari_id") == cari) b += h.optDouble("borc", 0) - h.optDouble("alacak", 0);
        for (JSONObject o : r.veri().satirlar("odemeler"))
            if (o.optInt("cari_id") == cari && "odendi".equals(o.optString("durum"))) b -= o.optDouble("tutar", 0);
        return Math.round(b * 100) / 100.0;
    }

    static JSONObject hareket(Istek r, int cari, String onek, double borc, double alacak, String aciklama) throws Exception {
        JSONObject h = r.veri().ekle("cari_hareketler", new JSONObject().put("cari_id", cari).put("tarih", simdi())
            .put("borc", borc).put("alacak", alacak).put("aciklama", aciklama).put("vade", "").put("kullanici_id", r.hesap.optInt("id")));
        return h.put("belge_no", String.format("%s-M%05d", onek, h.getInt("id")));
    }

    static String hesapAd(Istek r, int id) throws Exception {
        JSONObject h = r.veri().bul("hesaplar", id);
        return h == null ? "" : h.optString("ad");
    }

    // ---- customers -----------------------------------------------------------------------------

    static JSONObject cariAra(Istek r) throws Exception {
        String q = kucuk(r.s("q").trim());
        JSONArray a = new JSONArray();
        for (JSONObject c : r.veri().satirlar("cariler")) {
            if (!(kucuk(c.optString("ad")).contains(q) || c.optString("gsm").contains(q) || kucuk(c.optString("kod")).contains(q))) continue;
            a.put(new JSONObject().put("id", c.getInt("id")).put("ad", c.optString("ad"))
                .put("alt", String.join(" · ", List.of(c.optString("kod"), c.optString("gsm")))));
        }
        return new JSONObject().put("kayitlar", a);
    }

    static JSONObject notSatiri(Istek r, JSONObject n) throws Exception {
        JSONObject tur = null;
        for (JSONObject t : r.veri().satirlar("not_turleri")) if (t.optString("kod").equals(n.optString("tur"))) tur = t;
        String h = n.optString("hatirlat");
        boolean tamam = n.optBoolean("tamam");
        return new JSONObject().put("id", n.getInt("id"))
            .put("tur", tur == null ? n.optString("tur") : tur.optString("ad"))
            .put("renk", tur == null ? "#5B6B86" : tur.optString("renk"))
            .put("metin", n.optString("metin")).put("yazan", hesapAd(r, n.optInt("yazan_id")))
            .put("tarih", gos(n.optString("tarih"))).put("hatirlat", gos(h))
            .put("atanan", h.isEmpty() ? "" : hesapAd(r, n.optInt("atanan_id")))
            .put("gecikti", !h.isEmpty() && !tamam && LocalDateTime.parse(h, ISO).isBefore(LocalDateTime.now()))
            .put("tamam", tamam).put("benim", n.optInt("yazan_id") == r.hesap.optInt("id"));
    }

    static JSONObject cari(Istek r) throws Exception {
        JSONObject c = cariBul(r, r.i("id"));
        int id = c.getInt("id");
        double bakiye = bakiye(r, id);
        JSONObject cari = new JSONObject();
        for (String k : List.of("ad", "kod", "gsm", "eposta", "adres", "vergi", "not", "risk")) cari.put(k, c.optString(k));
        cari.put("id", id).put("bakiye", tl(bakiye)).put("bakiye_sayi", bakiye);
        boolean ofis = "kullanici".equals(r.hesap.optString("tip"));
        JSONObject yetki = new JSONObject();
        for (String k : List.of("servis", "satis", "tahsilat", "teklif", "not")) yetki.put(k, ofis);
        JSONArray notlar = new JSONArray();
        for (JSONObject n : r.veri().satirlar("cari_notlar")) if (n.optInt("cari_id") == id) notlar.put(notSatiri(r, n));
        JSONObject crm = new JSONObject(c.optJSONObject("crm") == null ? "{}" : c.getJSONObject("crm").toString())
            .put("turler", new JSONArray(r.veri().satirlar("not_turleri"))).put("notlar", notlar);
        JSONArray servisler = new JSONArray();
        for (JSONObject s : r.veri().satirlar("servisler")) if (s.optInt("cari_id") == id)
            servisler.put(new JSONObject().put("id", s.getInt("id")).put("fis_no", s.optString("fis_no"))
                .put("cihaz", s.optString("cihaz")).put("tarih", s.optString("tarih")).put("durum", s.optString("durum"))
                .put("renk", s.optString("renk")).put("kapali", s.optBoolean("kapali")));
        JSONArray teklifler = new JSONArray();
        for (JSONObject t : r.veri().satirlar("teklifler")) if (t.optInt("cari_id") == id) teklifler.put(teklifSatiri(r, t));
        return new JSONObject().put("cari", cari).put("yetki", yetki).put("crm", crm).put("servisler", servisler)
            .put("sozlesmeler", c.optJSONArray("sozlesmeler") == null ? new JSONArray() : c.getJSONArray("sozlesmeler"))
            .put("emanetler", c.optJSONArray("emanetler") == null ? new JSONArray() : c.getJSONArray("emanetler"))
            .put("teklifler", teklifler);
    }

    static JSONObject takiplerim(Istek r) throws Exception {
        int ben = r.hesap.optInt("id");
        JSONArray k = new JSONArray();
        for (JSONObject n : r.veri().satirlar("cari_notlar")) {
            if (n.optString("hatirlat").isEmpty() || n.optInt("atanan_id") != ben) continue;
            JSONObject c = r.veri().bul("cariler", n.optInt("cari_id"));
            k.put(notSatiri(r, n).put("cari", c == null ? "" : c.optString("ad")).put("cari_id", n.optInt("cari_id")));
        }
        JSONArray kul = new JSONArray();
        for (JSONObject h : r.veri().satirlar("hesaplar"))
            if ("kullanici".equals(h.optString("tip"))) kul.put(new JSONObject().put("id", h.getInt("id")).put("ad", h.optString("ad")));
        return new JSONObject().put("kayitlar", k).put("kullanicilar", kul);
    }

    static JSONObject notEkle(Istek r) throws Exception {
        JSONObject c = cariBul(r, r.i("cari_id"));
        if (r.s("metin").isBlank()) throw new Hata(422, "Not yazın.");
        JSONObject n = new JSONObject().put("cari_id", c.getInt("id")).put("tur", r.s("tur").isEmpty() ? "not" : r.s("tur"))
            .put("metin", r.s("metin")).put("yazan_id", r.hesap.optInt("id")).put("tarih", simdi()).put("tamam", false)
            .put("hatirlat", "").put("atanan_id", 0);
        if (!r.s("h_tarih").isEmpty()) {
            String h = r.s("h_tarih") + " " + (r.s("h_saat").isEmpty() ? "09:00" : r.s("h_saat"));
            LocalDateTime.parse(h, ISO);
            n.put("hatirlat", h).put("atanan_id", r.i("atanan_id") > 0 ? r.i("atanan_id") : r.hesap.optInt("id"));
        }
        r.veri().ekle("cari_notlar", n);
        return new JSONObject().put("mesaj", n.optString("hatirlat").isEmpty() ? "Not kaydedildi." : "Not ve hatırlatma kaydedildi.");
    }

    static JSONObject notIslem(Istek r) throws Exception {
        JSONObject n = r.veri().bul("cari_notlar", r.i("id"));
        if (n == null) throw new Hata(404, "Not bulunamadı.");
        switch (r.s("islem")) {
            case "tamam": n.put("tamam", true); return new JSONObject().put("mesaj", "Tamamlandı.");
            case "ac": n.put("tamam", false); return new JSONObject().put("mesaj", "Yeniden açıldı.");
            case "ertele": {
                if (n.optString("hatirlat").isEmpty()) throw new Hata(422, "Bu notta hatırlatma yok.");
                int gun = Math.max(1, r.i("gun"));
                n.put("hatirlat", LocalDateTime.parse(n.getString("hatirlat"), ISO).plusDays(gun).format(ISO));
                return new JSONObject().put("mesaj", gun + " gün ertelendi.");
            }
            case "sil": {
                if (n.optInt("yazan_id") != r.hesap.optInt("id")) throw new Hata(403, "Notu yalnızca yazan silebilir.");
                r.veri().tablo("cari_notlar").remove(r.veri().satirlar("cari_notlar").indexOf(n));
                return new JSONObject().put("mesaj", "Not silindi.");
            }
            default: throw new Hata(422, "Geçersiz işlem.");
        }
    }

    static JSONObject tahsilat(Istek r) throws Exception {
        JSONObject c = cariBul(r, r.i("cari_id"));
        double t = sayi(r.s("tutar"));
        if (!(t > 0)) throw new Hata(422, "Geçerli bir tutar girin.");
        if (r.veri().bul("kasalar", r.i("hesap_id")) == null) throw new Hata(422, "Kasa / hesap seçin.");
        JSONObject kasa = r.veri().bul("kasalar", r.i("hesap_id"));
        hareket(r, c.getInt("id"), "TAH", 0, t, r.s("aciklama").isBlank() ? "Tahsilat (" + kasa.optString("ad") + ")" : r.s("aciklama"))
            .put("hesap_id", kasa.getInt("id")).put("bildir", r.s("bildir")).put("servis_id", r.i("servis_id"));
        String kanal = r.s("bildir").isEmpty() ? "" : " Makbuz gönderildi (" + r.s("bildir").replace(",", ", ") + ").";
        return new JSONObject().put("mesaj", "Tahsilat kaydedildi: " + tl(t) + "." + kanal).put("bakiye", tl(bakiye(r, c.getInt("id"))));
    }

    // ---- new service record --------------------------------------------------------------------

    static JSONObject cariCihazlar(Istek r) throws Exception {
        JSONArray a = new JSONArray();
        for (JSONObject d : r.veri().satirlar("cihazlar")) if (d.optInt("cari_id") == r.i("cari_id")) a.put(d);
        return new JSONObject().put("cihazlar", a);
    }

    static JSONObject seriGecmis(Istek r) throws Exception {
        String sn = r.s("seri").trim();
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject s : r.veri().satirlar("servisler"))
            if (!sn.isEmpty() && sn.equalsIgnoreCase(s.optString("seri_no"))) l.add(s);
        if (l.isEmpty()) return new JSONObject().put("mesaj", "").put("yakin", 0);
        int yakin = 0;
        for (JSONObject s : l) if (!s.optBoolean("kapali")) yakin++;
        JSONObject son = l.get(l.size() - 1);
        String m = "Bu seri no ile " + l.size() + " servis kaydı var (son: " + son.optString("fis_no") + " · " + son.optString("tarih") + ")."
            + (yakin > 0 ? " " + yakin + " kayıt hâlâ açık." : "");
        return new JSONObject().put("mesaj", m).put("yakin", yakin);
    }

    static JSONObject servisAc(Istek r) throws Exception {
        JSONObject c = cariBul(r, r.i("cari_id"));
        if (r.s("urun_adi").isBlank()) throw new Hata(422, "Ürün / cihaz adı gerekli.");
        JSONObject cihaz = r.i("cihaz_id") > 0 ? r.veri().bul("cihazlar", r.i("cihaz_id")) : null;
        if (cihaz == null) cihaz = r.veri().ekle("cihazlar", new JSONObject().put("cari_id", c.getInt("id")).put("garanti_var", false));
        for (String k : List.of("urun_adi", "cihaz_turu", "marka", "model", "seri_no")) cihaz.put(k, r.s(k));
        cihaz.put("ad", r.s("urun_adi")).put("garanti_var", "1".equals(r.s("garanti")));
        if (!r.s("sayac").isBlank()) cihaz.put("son_sayac", r.s("sayac"));
        JSONObject s = new JSONObject().put("cari_id", c.getInt("id")).put("cari", c.optString("ad")).put("cihaz_id", cihaz.getInt("id"))
            .put("cihaz", String.join(" ", List.of(r.s("marka"), r.s("model"))).isBlank() ? r.s("urun_adi") : (r.s("urun_adi") + " " + r.s("marka") + " " + r.s("model")).trim())
            .put("urun_adi", r.s("urun_adi")).put("cihaz_turu", r.s("cihaz_turu")).put("marka", r.s("marka")).put("model", r.s("model"))
            .put("seri_no", r.s("seri_no")).put("garanti", "1".equals(r.s("garanti"))).put("sayac", r.s("sayac")).put("ariza", r.s("ariza"))
            .put("durum_id", 1).put("durum", "Kabul edildi").put("durum_ad", "Kabul edildi").put("kabul", simdi()).put("renk", "#2563EB")
            .put("kapali", false).put("hazir", false).put("gecikti", false).put("randevu", "")
            .put("oncelik", "Normal").put("oncelik_renk", "#5B6B86").put("foto", 0)
            .put("teknisyen", r.hesap.optString("ad")).put("tarih", LocalDateTime.now().format(GOS))
            .put("kullanici_id", r.hesap.optInt("id"));
        r.veri().ekle("servisler", s);
        s.put("fis_no", String.format("S-%05d", s.getInt("id"))).put("barkod", String.format("869%010d", s.getInt("id")));
        AlanServis.gecmis(r, s, "Kabul edildi", "#2563EB", "Cihaz teslim alındı", true);
        return new JSONObject().put("id", s.getInt("id")).put("mesaj", "Servis kaydı açıldı: " + s.getString("fis_no"));
    }

    // ---- stock and sales -----------------------------------------------------------------------

    static double stokToplam(JSONObject x) throws Exception {
        double t = 0;
        JSONObject d = x.optJSONObject("depolar");
        if (d != null) for (String k : d.keySet()) t += d.optDouble(k, 0);
        return t;
    }

    /** Stock card as stok_ara (SatisActivity, TeklifActivity's picker, the service item sheet) reads it. */
    public static JSONObject stokKarti(JSONObject x, String secenek) throws Exception {
        double fiyat = x.optDouble("fiyat_sayi", 0);
        JSONObject sec = x.optJSONObject("sec") == null ? new JSONObject().put("tanim", new JSONArray()).put("stok", new JSONObject())
            : new JSONObject(x.getJSONObject("sec").toString());
        return new JSONObject().put("id", x.getInt("id")).put("ad", x.optString("ad")).put("kod", x.optString("kod"))
            .put("barkod", x.optString("barkod")).put("fiyat", tl(fiyat)).put("fiyat_sayi", fiyat).put("kdv", x.optDouble("kdv", 20))
            .put("stok", String.format(TR, "%,.0f", stokToplam(x))).put("sec", sec).put("secenek", secenek);
    }

    static JSONObject stokAra(Istek r) throws Exception {
        String q = r.s("q").trim();
        boolean tam = "1".equals(r.s("tam"));
        JSONArray a = new JSONArray();
        for (JSONObject x : r.veri().satirlar("stoklar")) {
            String sec = "";
            if (r.i("id") > 0) { if (x.getInt("id") != r.i("id")) continue; }
            else if (tam) {
                JSONObject vb = x.optJSONObject("secenek_barkod");
                if (vb != null && vb.has(q)) sec = vb.getString(q);
                else if (!(q.equalsIgnoreCase(x.optString("barkod")) || q.equalsIgnoreCase(x.optString("kod")))) continue;
            } else if (!(kucuk(x.optString("ad")).contains(kucuk(q)) || kucuk(x.optString("kod")).contains(kucuk(q))
                    || x.optString("barkod").contains(q))) continue;
            a.put(stokKarti(x, sec));
        }
        return new JSONObject().put("kayitlar", a);
    }

    static double kalemToplam(JSONArray k) throws Exception {
        double t = 0;
        for (int i = 0; i < k.length(); i++) {
            JSONObject x = k.getJSONObject(i);
            double m = x.optDouble("miktar", 0), f = x.optDouble("birim_fiyat", 0), kdv = x.optDouble("kdv", 0);
            if (!(m > 0) || f < 0) throw new Hata(422, "Geçersiz kalem: " + x.optString("aciklama"));
            t += m * f * (1 + kdv / 100.0);
        }
        return Math.round(t * 100) / 100.0;
    }

    static JSONArray kalemler(Istek r) throws Exception {
        JSONArray k;
        try { k = new JSONArray(r.s("kalemler")); } catch (Exception e) { throw new Hata(422, "Kalemler okunamadı."); }
        if (k.length() == 0) throw new Hata(422, "En az bir kalem gerekli.");
        return k;
    }

    static JSONObject satisOlustur(Istek r) throws Exception {
        JSONObject c = cariBul(r, r.i("cari_id"));
        JSONObject depo = r.veri().bul("depolar", r.i("depo_id"));
        if (depo == null) throw new Hata(422, "Depo seçin.");
        JSONArray k = kalemler(r);
        double toplam = kalemToplam(k);
        for (int i = 0; i < k.length(); i++) {
            JSONObject x = k.getJSONObject(i), s = r.veri().bul("stoklar", x.optInt("stok_id"));
            if (s == null || s.optBoolean("hizmet")) continue;
            double m = x.optDouble("miktar");
            JSONObject d = s.optJSONObject("depolar");
            if (d == null) s.put("depolar", d = new JSONObject());
            String dk = String.valueOf(depo.getInt("id"));
            d.put(dk, d.optDouble(dk, 0) - m);
            JSONObject st = s.optJSONObject("sec") == null ? null : s.getJSONObject("sec").optJSONObject("stok");
            String an = x.optString("secenek");
            if (st != null && st.has(an)) st.put(an, String.format(Locale.US, "%.0f", sayi(st.getString(an)) - m));
        }
        JSONObject s = r.veri().ekle("satislar", new JSONObject().put("cari_id", c.getInt("id")).put("depo_id", depo.getInt("id"))
            .put("kalemler", k).put("toplam", toplam).put("aciklama", r.s("aciklama")).put("tarih", simdi())
            .put("imza", r.dosyalar.containsKey("imza")).put("kullanici_id", r.hesap.optInt("id")));
        s.put("no", String.format("SAT-%05d", s.getInt("id")));
        hareket(r, c.getInt("id"), "SAT", toplam, 0, "Satış " + s.getString("no")).put("satis_id", s.getInt("id"));
        return new JSONObject().put("id", s.getInt("id")).put("mesaj", "Satış kaydedildi: " + s.getString("no") + " · " + tl(toplam)
            + (s.getBoolean("imza") ? " · imzalı" : ""));
    }

    // ---- quotes --------------------------------------------------------------------------------

    static final Map<String, String[]> DURUM = Map.of("taslak", new String[]{"Taslak", "#5B6B86"},
        "gonderildi", new String[]{"Gönderildi", "#D97706"}, "onaylandi", new String[]{"Onaylandı", "#12A150"},
        "reddedildi", new String[]{"Reddedildi", "#DC2626"});

    static String link(Istek r, JSONObject t) throws Exception { return r.sunucu.adres() + "/belge?teklif=" + t.getInt("id"); }

    /** A quote row as the customer card and the staff list show it (rows of table teklifler, shared with the portal). */
    static JSONObject teklifSatiri(Istek r, JSONObject t) throws Exception {
        JSONObject c = r.veri().bul("cariler", t.optInt("cari_id"));
        String[] d = DURUM.getOrDefault(t.optString("durum"), new String[]{t.optString("durum"), "#5B6B86"});
        return new JSONObject().put("id", t.getInt("id")).put("no", t.optString("no")).put("cari", c == null ? "" : c.optString("ad"))
            .put("konu", t.optString("konu")).put("tutar", tl(t.optDouble("tutar"))).put("tarih", gos(t.optString("tarih")))
            .put("durum", d[0]).put("renk", d[1]).put("link", link(r, t));
    }

    static JSONObject teklifOlustur(Istek r) throws Exception {
        JSONObject c = cariBul(r, r.i("cari_id"));
        JSONArray k = kalemler(r);
        double toplam = kalemToplam(k);
        String gonder = r.s("gonder");
        JSONObject t = r.veri().ekle("teklifler", new JSONObject().put("cari_id", c.getInt("id"))
            .put("konu", r.s("konu").isBlank() ? "Fiyat teklifi" : r.s("konu")).put("kalemler", k).put("tutar", toplam)
            .put("gonder", gonder).put("durum", gonder.isEmpty() ? "taslak" : "gonderildi").put("tarih", simdi())
            .put("gecerlilik", LocalDate.now().plusDays(15).toString()).put("kullanici_id", r.hesap.optInt("id")));
        t.put("no", String.format("TKL-%05d", t.getInt("id")));
        String m = "Teklif " + t.getString("no") + " kaydedildi (" + tl(toplam) + ")"
            + (gonder.isEmpty() ? ": taslak." : ", gönderildi: " + gonder.replace(",", ", ") + ".");
        return new JSONObject().put("mesaj", m).put("link", link(r, t)).put("id", t.getInt("id"));
    }

    /** Staff quote list, newest first; f = tum or a status code (taslak, gonderildi, onaylandi, reddedildi). */
    static JSONObject teklifler(Istek r) throws Exception {
        String f = r.s("f").isEmpty() ? "tum" : r.s("f");
        List<JSONObject> l = new ArrayList<>();
        int tum = 0, bekleyen = 0;
        List<JSONObject> satirlar = r.veri().satirlar("teklifler");
        for (int i = satirlar.size() - 1; i >= 0; i--) {
            JSONObject t = satirlar.get(i);
            tum++;
            if ("gonderildi".equals(t.optString("durum"))) bekleyen++;
            if (f.equals("tum") || f.equals(t.optString("durum"))) l.add(teklifSatiri(r, t));
        }
        int sayfa = Math.max(1, r.i("sayfa")), boy = 20, bas = (sayfa - 1) * boy;
        JSONArray a = new JSONArray();
        for (int i = bas; i < Math.min(l.size(), bas + boy); i++) a.put(l.get(i));
        return new JSONObject().put("kayitlar", a).put("devami", l.size() > bas + boy)
            .put("sayilar", new JSONObject().put("tum", tum).put("bekleyen", bekleyen));
    }
}
