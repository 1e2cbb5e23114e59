package stub;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One service record (ServisActivity) and the screens it opens: status, photos, documents, line items,
 * notes, error-code library, trade-in offer, checklists (KontrolActivity) and delivery (TeslimActivity).
 * The record is a row of table servisler; its items live in servis_* tables, and the row keeps the fields
 * the lists and the customer portal read (durum, renk, kapali, hazir, foto, toplam, islemler, fotolar,
 * belgeler, gecmis). AI answers (ai_teshis, ai_sonuc, hata_ai) are a stand-in: no analysis runs here, the
 * reply is put together from the error-code library (hata_kutuphane) by matching codes and words.
 */
public final class AlanServis {
    private AlanServis() {}

    static final Locale TR = Locale.forLanguageTag("tr-TR");
    static final String[] YETKILER = {"duzenle", "durum", "fiyat", "teslim", "ai", "kutuphane", "tahsilat"};

    public static void kaydet(Map<String, Islem> m) {
        m.put("servis", AlanServis::servis);
        m.put("durum", AlanServis::durum);
        m.put("foto", AlanServis::foto);
        m.put("foto_dosya", r -> dosya(r, "servis_fotolar"));
        m.put("belge_yukle", AlanServis::belgeYukle);
        m.put("belge_indir", r -> dosya(r, "servis_belgeler"));
        m.put("kalem_ekle", AlanServis::kalemEkle);
        m.put("kalem_fiyat", AlanServis::kalemFiyat);
        m.put("not", AlanServis::not);
        m.put("parca_talep", AlanServis::parcaTalep);
        m.put("tny_teklif", AlanServis::tnyTeklif);
        m.put("ai_teshis", AlanServis::aiTeshis);
        m.put("ai_sonuc", AlanServis::aiSonuc);
        m.put("hata_ara", AlanServis::hataAra);
        m.put("hata_ai", AlanServis::hataAi);
        m.put("hata_kaydet", AlanServis::hataKaydet);
        m.put("hata_dogrula", AlanServis::hataDogrula);
        m.put("kontrol", AlanServis::kontrol);
        m.put("kontrol_kaydet", AlanServis::kontrolKaydet);
        m.put("kontrol_foto", AlanServis::kontrolFoto);
        m.put("kontrol_ekle", AlanServis::kontrolEkle);
        m.put("teslim", AlanServis::teslim);
    }

    // ---- helpers -------------------------------------------------------------------------------

    static String tl(double v) { return String.format(TR, "%,.2f TL", v); }
    static String sayi(double v) { return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v).replace('.', ','); }
    static String simdi() { return LocalDateTime.now().withSecond(0).withNano(0).toString().replace('T', ' '); }
    /** "2026-12-10 09:30" → "10.12.2026 09:30"; other texts as they are. */
    static String gos(String t) {
        if (t == null || t.length() < 10 || t.charAt(4) != '-') return t == null ? "" : t;
        return t.substring(8, 10) + "." + t.substring(5, 7) + "." + t.substring(0, 4) + t.substring(10);
    }
    static double ondalik(Istek r, String k) throws Exception {
        try { return Double.parseDouble(r.s(k).trim()); } catch (NumberFormatException e) { throw new Hata(422, "Geçersiz sayı: " + k); }
    }

    static JSONObject yetki(Istek r) throws Exception {
        JSONObject y = new JSONObject();
        for (String k : YETKILER) y.put(k, "kullanici".equals(r.hesap.optString("tip")));
        JSONObject o = r.hesap.optJSONObject("servis_yetki");
        if (o != null) for (String k : o.keySet()) y.put(k, o.optBoolean(k));
        return y;
    }

    static void izin(Istek r, String k, String mesaj) throws Exception { if (!yetki(r).optBoolean(k)) throw new Hata(403, mesaj); }

    static JSONObject kayit(Istek r, int id) throws Exception {
        if (!"kullanici".equals(r.hesap.optString("tip"))) throw new Hata(403, "Bu işlem ofis hesapları içindir.");
        JSONObject s = r.veri().bul("servisler", id);
        if (s == null) throw new Hata(404, "Servis kaydı bulunamadı.");
        return s;
    }

    /** An open record the account may change. */
    static JSONObject acik(Istek r) throws Exception {
        JSONObject s = kayit(r, r.i("id"));
        if (s.optBoolean("kapali")) throw new Hata(409, "Kayıt kapalı: değişiklik yapılamaz.");
        izin(r, "duzenle", "Bu kaydı değiştirme yetkiniz yok.");
        return s;
    }

    static List<JSONObject> ait(Istek r, String tablo, String alan, int id) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject x : r.veri().satirlar(tablo)) if (x.optInt(alan) == id) l.add(x);
        return l;
    }

    static double tutar(JSONObject i) throws Exception {
        double t = i.optDouble("miktar", 0) * i.optDouble("birim_fiyat", 0) * (1 - i.optDouble("iskonto", 0) / 100);
        return Math.round(t * (1 + i.optDouble("kdv_orani", 20) / 100) * 100) / 100.0;
    }

    static String url(Istek r, String a, int id) { return r.sunucu.adres() + "/mobil_api.php?a=" + a + "&id=" + id; }

    static void gecmis(Istek r, JSONObject s, String durum, String renk, String aciklama, boolean musteri) throws Exception {
        r.veri().ekle("servis_gecmis", new JSONObject().put("servis_id", s.getInt("id")).put("durum", durum).put("renk", renk)
            .put("zaman", simdi()).put("aciklama", aciklama).put("musteri_gorur", musteri).put("kullanici", r.hesap.optString("ad")));
        tazele(r, s);
    }

    /** The row's copies that the lists and the customer portal read. */
    static void tazele(Istek r, JSONObject s) throws Exception {
        int id = s.getInt("id");
        double t = 0;
        JSONArray isl = new JSONArray(), fot = new JSONArray(), bel = new JSONArray(), gec = new JSONArray();
        for (JSONObject i : ait(r, "servis_islemler", "servis_id", id)) {
            t += tutar(i);
            isl.put(new JSONObject().put("aciklama", i.optString("aciklama")).put("miktar", sayi(i.optDouble("miktar"))).put("tutar", tl(tutar(i))));
        }
        List<JSONObject> f = ait(r, "servis_fotolar", "servis_id", id);
        for (JSONObject x : f) if (x.optBoolean("musteri_gorur")) fot.put(url(r, "foto_dosya", x.getInt("id")));
        for (JSONObject x : ait(r, "servis_belgeler", "servis_id", id))
            if (x.optBoolean("musteri_gorur")) bel.put(new JSONObject().put("ad", x.optString("ad")).put("tur", x.optString("tur")).put("url", url(r, "belge_indir", x.getInt("id"))));
        for (JSONObject x : ait(r, "servis_gecmis", "servis_id", id))
            if (x.optBoolean("musteri_gorur")) gec.put(new JSONObject().put("durum", x.optString("durum")).put("renk", x.optString("renk")).put("zaman", x.optString("zaman")).put("aciklama", x.optString("aciklama")));
        s.put("islemler", isl).put("fotolar", fot).put("belgeler", bel).put("gecmis", gec).put("foto", f.size());
        if (isl.length() > 0) s.put("toplam", Math.round(t * 100) / 100.0); else s.remove("toplam");
    }

    static JSONObject durumBul(Istek r, int id) throws Exception {
        JSONObject d = r.veri().bul("servis_durumlar", id);
        if (d == null) throw new Hata(422, "Durum seçin.");
        return d;
    }

    // ---- the record ----------------------------------------------------------------------------

    static JSONObject servis(Istek r) throws Exception {
        JSONObject s = kayit(r, r.i("id"));
        int id = s.getInt("id");
        Veri v = r.veri();
        JSONArray isl = new JSONArray();
        double toplam = 0;
        for (JSONObject i : ait(r, "servis_islemler", "servis_id", id)) {
            toplam += tutar(i);
            isl.put(new JSONObject(i.toString()).put("miktar", sayi(i.optDouble("miktar"))).put("tutar", tl(tutar(i))));
        }
        JSONObject sv = new JSONObject();
        for (String k : new String[]{"fis_no", "cari_id", "cari", "cihaz", "seri_no", "ariza", "tarih", "teknisyen", "oncelik", "renk"})
            sv.put(k, s.opt(k) == null ? "" : s.get(k));
        sv.put("id", id).put("durum", s.optString("durum", s.optString("durum_ad"))).put("kapali", s.optBoolean("kapali"))
            .put("onay_limiti", s.has("onay_limiti") ? tl(s.optDouble("onay_limiti")) : "").put("teslim", gos(s.optString("teslim")))
            .put("teslim_eden", s.optString("teslim_eden", s.optString("cari")))
            .put("tutar", isl.length() > 0 ? tl(toplam) : "").put("toplam", isl.length() > 0 ? Math.round(toplam * 100) / 100.0 : JSONObject.NULL);
        JSONArray fot = new JSONArray(), bel = new JSONArray(), gec = new JSONArray(), hat = new JSONArray();
        for (JSONObject x : ait(r, "servis_fotolar", "servis_id", id))
            fot.put(new JSONObject().put("url", url(r, "foto_dosya", x.getInt("id"))).put("asama", x.optString("asama")).put("aciklama", x.optString("aciklama")));
        for (JSONObject x : ait(r, "servis_belgeler", "servis_id", id))
            bel.put(new JSONObject().put("id", x.getInt("id")).put("ad", x.optString("ad")).put("tur", x.optString("tur")).put("uzanti", x.optString("uzanti")));
        List<JSONObject> g = ait(r, "servis_gecmis", "servis_id", id);
        for (int i = g.size() - 1; i >= 0; i--)
            gec.put(new JSONObject().put("durum", g.get(i).optString("durum")).put("renk", g.get(i).optString("renk"))
                .put("zaman", gos(g.get(i).optString("zaman"))).put("aciklama", g.get(i).optString("aciklama")));
        for (JSONObject x : ait(r, "servis_hatalar", "servis_id", id)) hat.put(x);
        JSONArray durumlar = new JSONArray(), kapanislar = new JSONArray(), hesaplar = new JSONArray();
        for (JSONObject d : v.satirlar("servis_durumlar"))
            (d.optBoolean("kapanis") ? kapanislar : durumlar).put(new JSONObject().put("id", d.getInt("id")).put("ad", d.optString("ad")).put("renk", d.optString("renk")));
        for (JSONObject k : v.satirlar("kasalar")) hesaplar.put(new JSONObject().put("id", k.getInt("id")).put("ad", k.optString("ad")));
        JSONObject notlar = new JSONObject();
        for (String k : new String[]{"tespit", "yapilan", "ic_not"}) notlar.put(k, s.optString(k));
        return new JSONObject().put("servis", sv).put("yetki", yetki(r)).put("islemler", isl).put("notlar", notlar)
            .put("fotolar", fot).put("belgeler", bel).put("gecmis", gec).put("hatalar", hat)
            .put("durumlar", durumlar).put("kapanislar", kapanislar).put("hesaplar", hesaplar)
            .put("cihaz_kart", cihazKart(r, s)).put("kontroller", kontroller(r, id));
    }

    static JSONObject cihazKart(Istek r, JSONObject s) throws Exception {
        JSONObject c = r.veri().bul("cihazlar", s.optInt("cihaz_id"));
        boolean garanti = c != null ? c.optBoolean("garanti_var") : s.optBoolean("garanti");
        String seri = s.optString("seri_no"), tekrar = "";
        int n = 0;
        for (JSONObject x : r.veri().satirlar("servisler"))
            if (!seri.isEmpty() && seri.equalsIgnoreCase(x.optString("seri_no"))) {
                n++;
                if (x.getInt("id") != s.getInt("id") && !x.optString("ariza").isEmpty()) tekrar = x.optString("fis_no") + ": " + x.optString("ariza");
            }
        return new JSONObject().put("ad", c != null ? c.optString("ad") : s.optString("cihaz"))
            .put("garanti", garanti ? "Garanti kapsamında" : "Garanti dışı").put("garanti_renk", garanti ? "#12A150" : "#D97706")
            .put("sayac", c != null ? c.optString("son_sayac") : s.optString("sayac")).put("servis", Math.max(n, 1)).put("tekrar", tekrar);
    }

    static JSONObject durum(Istek r) throws Exception {
        JSONObject s = acik(r);
        izin(r, "durum", "Durum değiştirme yetkiniz yok.");
        JSONObject d = durumBul(r, r.i("durum_id"));
        if (d.optBoolean("kapanis")) throw new Hata(422, "Kapanış durumu teslim ekranından verilir.");
        s.put("durum_id", d.getInt("id")).put("durum", d.optString("ad")).put("durum_ad", d.optString("ad"))
            .put("renk", d.optString("renk")).put("hazir", d.optBoolean("hazir"));
        gecmis(r, s, d.optString("ad"), d.optString("renk"), r.s("aciklama"), "1".equals(r.s("musteri_gorur")));
        return new JSONObject().put("mesaj", "Durum: " + d.optString("ad"))
            .put("bildirim", "1".equals(r.s("bildir")) ? "Müşteriye bildirim gönderildi." : "");
    }

    // ---- photos and documents ------------------------------------------------------------------

    static JSONObject foto(Istek r) throws Exception {
        // a delivery's photos are sent after its teslim, which closes the record: they are still taken,
        // from an account that may deliver
        JSONObject s = kayit(r, r.i("id"));
        if ("teslim".equals(r.s("asama")) && s.optBoolean("kapali")) izin(r, "teslim", "Teslim yetkiniz yok.");
        else s = acik(r);
        Dosya f = r.dosyalar.get("foto");
        if (f == null || f.veri.length == 0) throw new Hata(422, "Fotoğraf yok.");
        r.veri().ekle("servis_fotolar", new JSONObject().put("servis_id", s.getInt("id")).put("asama", r.s("asama"))
            .put("aciklama", r.s("aciklama")).put("musteri_gorur", "1".equals(r.s("musteri_gorur"))).put("ad", f.ad)
            .put("mime", f.tur).put("veri", Base64.getEncoder().encodeToString(f.veri)));
        tazele(r, s);
        return new JSONObject().put("mesaj", "Fotoğraf eklendi.");
    }

    static JSONObject belgeYukle(Istek r) throws Exception {
        JSONObject s = acik(r);
        Dosya f = r.dosyalar.get("dosya");
        if (f == null || f.veri.length == 0) throw new Hata(422, "Dosya yok.");
        if (f.veri.length > 20 * 1024 * 1024) throw new Hata(413, "Dosya 20 MB'tan büyük olamaz.");
        int n = f.ad.lastIndexOf('.');
        r.veri().ekle("servis_belgeler", new JSONObject().put("servis_id", s.getInt("id")).put("tur", r.s("tur"))
            .put("aciklama", r.s("aciklama")).put("musteri_gorur", "1".equals(r.s("musteri_gorur"))).put("ad", f.ad)
            .put("uzanti", n > 0 ? f.ad.substring(n + 1).toLowerCase(Locale.ROOT) : "").put("mime", f.tur)
            .put("veri", Base64.getEncoder().encodeToString(f.veri)));
        tazele(r, s);
        return new JSONObject().put("mesaj", "Belge yüklendi: " + f.ad);
    }

    static JSONObject dosya(Istek r, String tablo) throws Exception {
        JSONObject x = r.veri().bul(tablo, r.i("id"));
        if (x == null) throw new Hata(404, "Dosya bulunamadı.");
        kayit(r, x.optInt("servis_id"));
        return r.ham(Base64.getDecoder().decode(x.optString("veri")), x.optString("mime", "application/octet-stream"));
    }

    // ---- line items, notes, part requests, trade-in offer --------------------------------------

    static JSONObject kalemEkle(Istek r) throws Exception {
        JSONObject s = acik(r);
        if (r.s("aciklama").isBlank()) throw new Hata(422, "Açıklama yazın.");
        double miktar = r.s("miktar").isBlank() ? 1 : ondalik(r, "miktar");
        if (!(miktar > 0)) throw new Hata(422, "Miktar sıfırdan büyük olmalı.");
        JSONObject stok = r.veri().bul("stoklar", r.i("stok_id"));
        double fiyat = stok == null ? 0 : stok.optDouble("fiyat_sayi", 0);
        if (!r.s("birim_fiyat").isBlank()) {
            izin(r, "fiyat", "Fiyat girme yetkiniz yok.");
            fiyat = ondalik(r, "birim_fiyat");
        }
        r.veri().ekle("servis_islemler", new JSONObject().put("servis_id", s.getInt("id")).put("tur", r.s("tur").isBlank() ? "diger" : r.s("tur"))
            .put("stok_id", stok == null ? 0 : stok.getInt("id")).put("secenek", r.s("secenek")).put("aciklama", r.s("aciklama").trim())
            .put("miktar", miktar).put("birim_fiyat", fiyat).put("iskonto", 0).put("kdv_orani", stok == null ? 20 : stok.optDouble("kdv", 20)));
        tazele(r, s);
        return new JSONObject().put("mesaj", "Eklendi: " + r.s("aciklama").trim());
    }

    static JSONObject kalemFiyat(Istek r) throws Exception {
        JSONObject s = acik(r);
        izin(r, "fiyat", "Fiyat değiştirme yetkiniz yok.");
        JSONObject i = r.veri().bul("servis_islemler", r.i("islem_id"));
        if (i == null || i.optInt("servis_id") != s.getInt("id")) throw new Hata(404, "Satır bulunamadı.");
        double f = ondalik(r, "birim_fiyat"), isk = ondalik(r, "iskonto"), kdv = ondalik(r, "kdv_orani");
        if (f < 0 || isk < 0 || isk > 100 || kdv < 0 || kdv > 100) throw new Hata(422, "Fiyat, iskonto veya KDV geçersiz.");
        i.put("birim_fiyat", f).put("iskonto", isk).put("kdv_orani", kdv);
        tazele(r, s);
        return new JSONObject().put("mesaj", "Fiyat güncellendi: " + tl(tutar(i)));
    }

    static JSONObject not(Istek r) throws Exception {
        JSONObject s = acik(r);
        String alan = r.s("alan");
        if (!List.of("tespit", "yapilan", "ic_not").contains(alan)) throw new Hata(422, "Bilinmeyen not alanı.");
        String eski = s.optString(alan);
        s.put(alan, "degistir".equals(r.s("mod")) || eski.isEmpty() ? r.s("metin") : eski + "\n" + r.s("metin"));
        return new JSONObject().put("mesaj", "Not kaydedildi.");
    }

    static JSONObject parcaTalep(Istek r) throws Exception {
        JSONObject s = acik(r);
        if (r.s("ad").isBlank()) throw new Hata(422, "Parça adını yazın.");
        JSONObject t = r.veri().bul("cariler", r.i("tedarikci_id"));
        r.veri().ekle("parca_talepleri", new JSONObject().put("servis_id", s.getInt("id")).put("ad", r.s("ad"))
            .put("stok_id", r.i("stok_id")).put("miktar", r.s("miktar")).put("tedarikci_id", r.i("tedarikci_id")).put("zaman", simdi()));
        gecmis(r, s, "Parça talebi", "#D97706", r.s("ad") + " × " + r.s("miktar") + (t == null ? "" : " · " + t.optString("ad")), false);
        return new JSONObject().put("mesaj", "Parça talebi kaydedildi.");
    }

    /** A draft quote in table teklifler (the staff list shows it under "taslak"): new products less the trade-in. */
    static JSONObject tnyTeklif(Istek r) throws Exception {
        JSONObject s = acik(r);
        JSONArray k = new JSONArray();
        double toplam = 0;
        for (String p : r.s("stok").split(",")) {
            JSONObject x = p.isBlank() ? null : r.veri().bul("stoklar", Integer.parseInt(p.trim()));
            if (x == null) continue;
            JSONObject kal = new JSONObject().put("stok_id", x.getInt("id")).put("aciklama", x.optString("ad")).put("miktar", 1)
                .put("birim_fiyat", x.optDouble("fiyat_sayi", 0)).put("kdv", x.optDouble("kdv", 20));
            toplam += x.optDouble("fiyat_sayi", 0) * (1 + x.optDouble("kdv", 20) / 100);
            k.put(kal);
        }
        if (k.length() == 0) throw new Hata(422, "En az bir ürün seçin.");
        double takas = r.s("takas").isBlank() ? 0 : ondalik(r, "takas");
        if (takas < 0) throw new Hata(422, "Takas bedeli eksi olamaz.");
        if (takas > 0) k.put(new JSONObject().put("stok_id", 0).put("aciklama", "Takas: " + s.optString("cihaz")).put("miktar", 1)
            .put("birim_fiyat", -takas).put("kdv", 0));
        JSONObject t = r.veri().ekle("teklifler", new JSONObject().put("cari_id", s.optInt("cari_id"))
            .put("konu", "TNY: " + s.optString("cihaz") + " yerine yeni ürün").put("kalemler", k)
            .put("tutar", Math.round((toplam - takas) * 100) / 100.0).put("gonder", "").put("durum", "taslak")
            .put("tarih", LocalDateTime.now().withSecond(0).withNano(0).toString()).put("servis_id", s.getInt("id"))
            .put("gecerlilik", java.time.LocalDate.now().plusDays(15).toString()).put("kullanici_id", r.hesap.optInt("id")));
        t.put("no", String.format("TKL-%05d", t.getInt("id")));
        return new JSONObject().put("mesaj", "Taslak teklif " + t.getString("no") + " hazırlandı: " + tl(t.getDouble("tutar")) + ".");
    }

    // ---- AI stand-in and the error-code library ------------------------------------------------

    /** Library rows whose code appears in the text as a word, or whose title shares a word with it. */
    static List<JSONObject> eslesen(Istek r, String metin) throws Exception {
        String m = " " + metin.toLowerCase(TR).replaceAll("[^\\p{L}\\p{N}]+", " ") + " ";
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject h : r.veri().satirlar("hata_kutuphane")) {
            boolean e = m.contains(" " + h.optString("kod").toLowerCase(TR) + " ");
            for (String w : h.optString("baslik").toLowerCase(TR).split("\\s+")) if (w.length() > 3 && m.contains(" " + w + " ")) e = true;
            if (e) l.add(h);
        }
        return l;
    }

    static JSONObject aiYorum(Istek r, String ariza) throws Exception {
        List<JSONObject> l = eslesen(r, ariza);
        JSONArray olasi = new JSONArray(), oneri = new JSONArray();
        for (JSONObject h : l) {
            JSONArray n = h.optJSONArray("nedenler"), c = h.optJSONArray("cozum");
            for (int i = 0; n != null && i < n.length(); i++) olasi.put(h.optString("kod") + ": " + n.getString(i));
            for (int i = 0; c != null && i < c.length(); i++) oneri.put(c.getString(i));
        }
        if (oneri.length() == 0) oneri.put("Besleme, bağlantı ve sigortaları kontrol edin.").put("Cihazın hata kaydını okuyup kod kütüphanesinde arayın.");
        String yorum = l.isEmpty() ? "Kütüphanede bu arızaya uyan kayıt yok; genel kontrol adımları önerilir."
            : "Arıza, kütüphanedeki " + String.join(", ", l.stream().map(h -> h.optString("kod") + " (" + h.optString("baslik") + ")").toList()) + " kaydıyla örtüşüyor.";
        return new JSONObject().put("yorum", yorum).put("olasi", olasi).put("oneriler", oneri);
    }

    static JSONObject aiTeshis(Istek r) throws Exception {
        JSONObject s = kayit(r, r.i("id"));
        izin(r, "ai", "Yapay zekâ yorumu bu hesapta kapalı.");
        if (r.s("ariza").isBlank()) throw new Hata(422, "Arıza metni boş.");
        JSONObject sonuc = aiYorum(r, r.s("ariza"));
        if (!"1".equals(r.s("async"))) return sonuc.put("bekle", false);
        JSONObject is = r.veri().ekle("ai_isler", new JSONObject().put("servis_id", s.getInt("id")).put("sonuc", sonuc));
        return new JSONObject().put("is", is.getInt("id")).put("bekle", true);
    }

    static JSONObject aiSonuc(Istek r) throws Exception {
        JSONObject is = r.veri().bul("ai_isler", r.i("is"));
        if (is == null) throw new Hata(404, "Yapay zekâ işi bulunamadı.");
        kayit(r, is.optInt("servis_id"));
        return new JSONObject(is.getJSONObject("sonuc").toString()).put("bekle", false);
    }

    static JSONObject hataAra(Istek r) throws Exception {
        kayit(r, r.i("id"));
        String kod = r.s("kod").trim().toLowerCase(TR);
        if (kod.isEmpty()) throw new Hata(422, "Hata kodunu yazın.");
        JSONArray tam = new JSONArray(), benzer = new JSONArray();
        for (JSONObject h : r.veri().satirlar("hata_kutuphane")) {
            String k = h.optString("kod").toLowerCase(TR);
            if (k.equals(kod)) tam.put(h); else if (k.startsWith(kod) || kod.startsWith(k)) benzer.put(h);
        }
        return new JSONObject().put("liste", tam.length() > 0 ? tam : benzer).put("tam", tam.length() > 0).put("ai", yetki(r).optBoolean("ai"));
    }

    static JSONObject hataAi(Istek r) throws Exception {
        JSONObject s = kayit(r, r.i("id"));
        izin(r, "ai", "Yapay zekâ yorumu bu hesapta kapalı.");
        String kod = r.s("kod").trim().toUpperCase(TR);
        if (kod.isEmpty()) throw new Hata(422, "Hata kodunu yazın.");
        JSONObject y = aiYorum(r, kod);
        JSONObject k = new JSONObject().put("kod", kod).put("marka", s.optString("cihaz")).put("baslik", "Olası anlam: " + kod)
            .put("aciklama", y.getString("yorum")).put("nedenler", y.getJSONArray("olasi")).put("cozum", y.getJSONArray("oneriler"));
        return new JSONObject().put("ham", new JSONObject(k.toString()).put("kaynak", "yapay_zeka")).put("emin", false).put("kayit", k);
    }

    static JSONObject hataKaydet(Istek r) throws Exception {
        JSONObject s = acik(r);
        String kod = r.s("kod").trim().toUpperCase(TR);
        if (kod.isEmpty()) throw new Hata(422, "Hata kodunu yazın.");
        JSONObject k = null;
        if (!r.s("kayit").isBlank()) k = new JSONObject(r.s("kayit"));
        else for (JSONObject h : r.veri().satirlar("hata_kutuphane")) if (h.optString("kod").equalsIgnoreCase(kod)) k = h;
        if (k == null) k = new JSONObject();
        String mesaj = "Hata kodu kayda eklendi.";
        if ("1".equals(r.s("kutuphane")) && !r.s("kayit").isBlank()) {
            izin(r, "kutuphane", "Kütüphaneye ekleme yetkiniz yok.");
            r.veri().ekle("hata_kutuphane", new JSONObject(k.toString()).put("kod", kod).put("kaynak", "yapay_zeka"));
            mesaj = "Hata kodu kayda ve kütüphaneye eklendi.";
        }
        r.veri().ekle("servis_hatalar", new JSONObject().put("servis_id", s.getInt("id")).put("kod", kod)
            .put("baslik", k.optString("baslik")).put("marka", k.optString("marka")).put("aciklama", k.optString("aciklama"))
            .put("nedenler", k.optJSONArray("nedenler") == null ? new JSONArray() : k.getJSONArray("nedenler"))
            .put("cozum", k.optJSONArray("cozum") == null ? new JSONArray() : k.getJSONArray("cozum")).put("dogrulandi", false));
        return new JSONObject().put("mesaj", mesaj);
    }

    static JSONObject hataDogrula(Istek r) throws Exception {
        JSONObject h = r.veri().bul("servis_hatalar", r.i("hid"));
        if (h == null) throw new Hata(404, "Hata kaydı bulunamadı.");
        JSONObject s = kayit(r, h.optInt("servis_id"));
        if (s.optBoolean("kapali")) throw new Hata(409, "Kayıt kapalı: değişiklik yapılamaz.");
        h.put("dogrulandi", true).put("dogrulayan", r.hesap.optString("ad"));
        return new JSONObject().put("mesaj", "Doğrulandı: " + h.optString("kod"));
    }

    // ---- checklists ----------------------------------------------------------------------------

    /** Filled-in count, problems and completeness (every required item answered) of a checklist; headers do not count. */
    static JSONObject sayim(JSONObject k) throws Exception {
        int dolu = 0, toplam = 0, sorun = 0;
        boolean eksikZorunlu = false;
        JSONArray m = k.getJSONArray("maddeler");
        for (int i = 0; i < m.length(); i++) {
            JSONObject x = m.getJSONObject(i);
            if ("baslik".equals(x.optString("tip"))) continue;
            toplam++;
            boolean d = "foto".equals(x.optString("tip")) ? x.optJSONArray("fotolar") != null && x.getJSONArray("fotolar").length() > 0 : !x.optString("v").isEmpty();
            if (d) dolu++; else if (x.optBoolean("zorunlu")) eksikZorunlu = true;
            boolean s = "degil".equals(x.optString("v"));
            if ("sayi".equals(x.optString("tip")) && !x.optString("v").isEmpty()) {
                double n = Double.parseDouble(x.optString("v"));
                s = !x.isNull("min") && x.has("min") && n < x.getDouble("min") || !x.isNull("max") && x.has("max") && n > x.getDouble("max");
            }
            x.put("sorun", s);
            if (s) sorun++;
        }
        return new JSONObject().put("dolu", dolu).put("toplam", toplam).put("sorun", sorun).put("tamam", !eksikZorunlu && dolu > 0);
    }

    static JSONObject kontroller(Istek r, int sid) throws Exception {
        JSONArray l = new JSONArray(), sab = new JSONArray();
        for (JSONObject k : ait(r, "kontroller", "servis_id", sid)) {
            JSONObject c = sayim(k);
            l.put(c.put("id", k.getInt("id")).put("ad", k.optString("ad")).put("zorunlu", k.optBoolean("zorunlu")));
        }
        for (JSONObject t : r.veri().satirlar("kontrol_sablonlari")) sab.put(new JSONObject().put("id", t.getInt("id")).put("ad", t.optString("ad")));
        return new JSONObject().put("liste", l).put("sablonlar", sab);
    }

    static JSONObject kontrolBul(Istek r) throws Exception {
        JSONObject k = r.veri().bul("kontroller", r.i("id"));
        if (k == null) throw new Hata(404, "Kontrol listesi bulunamadı.");
        return k;
    }

    static JSONObject kontrol(Istek r) throws Exception {
        JSONObject k = kontrolBul(r);
        JSONObject s = kayit(r, k.optInt("servis_id"));
        JSONObject c = sayim(k), o = new JSONObject(k.toString());
        JSONArray m = o.getJSONArray("maddeler");
        for (int i = 0; i < m.length(); i++) {
            JSONArray f = m.getJSONObject(i).optJSONArray("fotolar"), u = new JSONArray();
            for (int j = 0; f != null && j < f.length(); j++) u.put(new JSONObject().put("url", url(r, "foto_dosya", f.getInt(j))));
            m.getJSONObject(i).put("fotolar", u);
        }
        o.put("dolu", c.getInt("dolu")).put("toplam", c.getInt("toplam"))
            .put("duzenle", !s.optBoolean("kapali") && yetki(r).optBoolean("duzenle"));
        return new JSONObject().put("kontrol", o);
    }

    static JSONObject kontrolKaydet(Istek r) throws Exception {
        JSONObject k = kontrolBul(r);
        r.p.put("id", String.valueOf(k.optInt("servis_id")));
        acik(r);
        JSONObject c;
        try { c = new JSONObject(r.s("cevaplar")); } catch (Exception e) { throw new Hata(422, "Cevaplar okunamadı."); }
        JSONArray m = k.getJSONArray("maddeler");
        for (int i = 0; i < m.length(); i++) {
            JSONObject x = m.getJSONObject(i), v = c.optJSONObject(x.optString("id"));
            // the app sends the whole list: an item left out of it is cleared (headers hold no answer)
            if (v == null) { if (!"baslik".equals(x.optString("tip"))) x.put("v", "").put("not", ""); continue; }
            if ("sayi".equals(x.optString("tip")) && !v.optString("v").isEmpty()) {
                try { Double.parseDouble(v.optString("v")); } catch (NumberFormatException e) { throw new Hata(422, "Sayı değil: " + x.optString("baslik")); }
            }
            x.put("v", v.optString("v")).put("not", v.optString("not"));
        }
        JSONObject s = sayim(k);
        return new JSONObject().put("mesaj", "Kaydedildi: " + s.getInt("dolu") + "/" + s.getInt("toplam") + " madde.");
    }

    static JSONObject kontrolFoto(Istek r) throws Exception {
        JSONObject k = kontrolBul(r);
        r.p.put("id", String.valueOf(k.optInt("servis_id")));
        JSONObject s = acik(r);
        Dosya f = r.dosyalar.get("foto");
        if (f == null || f.veri.length == 0) throw new Hata(422, "Fotoğraf yok.");
        JSONArray m = k.getJSONArray("maddeler");
        for (int i = 0; i < m.length(); i++) {
            JSONObject x = m.getJSONObject(i);
            if (!x.optString("id").equals(r.s("madde"))) continue;
            JSONObject ft = r.veri().ekle("servis_fotolar", new JSONObject().put("servis_id", s.getInt("id")).put("asama", "kontrol")
                .put("aciklama", x.optString("baslik")).put("musteri_gorur", false).put("ad", f.ad).put("mime", f.tur)
                .put("veri", Base64.getEncoder().encodeToString(f.veri)));
            if (x.optJSONArray("fotolar") == null) x.put("fotolar", new JSONArray());
            x.getJSONArray("fotolar").put(ft.getInt("id"));
            tazele(r, s);
            return new JSONObject();
        }
        throw new Hata(404, "Madde bulunamadı.");
    }

    static JSONObject kontrolEkle(Istek r) throws Exception {
        JSONObject s = acik(r);
        JSONObject t = r.veri().bul("kontrol_sablonlari", r.i("sablon"));
        if (t == null) throw new Hata(404, "Şablon bulunamadı.");
        JSONObject k = r.veri().ekle("kontroller", new JSONObject(t.toString()).put("servis_id", s.getInt("id")).put("sablon_id", t.getInt("id")));
        return new JSONObject().put("id", k.getInt("id")).put("mesaj", "Kontrol listesi eklendi: " + t.optString("ad"));
    }

    // ---- delivery ------------------------------------------------------------------------------

    static JSONObject teslim(Istek r) throws Exception {
        JSONObject s = acik(r);
        izin(r, "teslim", "Teslim yetkiniz yok.");
        JSONObject d = durumBul(r, r.i("durum_id"));
        if (!d.optBoolean("kapanis")) throw new Hata(422, "Kapanış durumu seçin.");
        for (JSONObject k : ait(r, "kontroller", "servis_id", s.getInt("id")))
            if (k.optBoolean("zorunlu") && !sayim(k).getBoolean("tamam"))
                throw new Hata(409, "Teslimden önce zorunlu kontrol listesi doldurulmalı: " + k.optString("ad"));
        tazele(r, s);
        double toplam = s.optDouble("toplam", 0);
        int cari = s.optInt("cari_id");
        List<String> ek = new ArrayList<>();
        if ("1".equals(r.s("cariye_yaz")) && toplam > 0) {
            hareket(r, cari, toplam, 0, "Servis " + s.optString("fis_no"));
            ek.add("Cariye yazıldı: " + tl(toplam) + ".");
        }
        if ("1".equals(r.s("tahsilat"))) {
            izin(r, "tahsilat", "Tahsilat yetkiniz yok.");
            double t = r.s("tahsilat_tutar").isBlank() ? 0 : ondalik(r, "tahsilat_tutar");
            JSONObject kasa = r.veri().bul("kasalar", r.i("hesap_id"));
            if (!(t > 0) || kasa == null) throw new Hata(422, "Tahsilat tutarı ve ödeme yerini seçin.");
            hareket(r, cari, 0, t, "Tahsilat (" + kasa.optString("ad") + ") · " + s.optString("fis_no")).put("hesap_id", kasa.getInt("id"));
            ek.add("Tahsilat: " + tl(t) + ".");
        }
        Dosya imza = r.dosyalar.get("imza");
        s.put("kapali", true).put("hazir", false).put("durum_id", d.getInt("id")).put("durum", d.optString("ad"))
            .put("durum_ad", d.optString("ad")).put("renk", d.optString("renk")).put("teslim", simdi())
            .put("teslim_alan", r.s("teslim_alan_kisi")).put("imza", imza != null);
        if (imza != null) s.put("imza_png", Base64.getEncoder().encodeToString(imza.veri));
        gecmis(r, s, d.optString("ad"), d.optString("renk"), String.join(" · ", List.of(r.s("teslim_alan_kisi"), r.s("aciklama")).stream().filter(x -> !x.isBlank()).toList()), true);
        return new JSONObject().put("mesaj", "Teslim edildi: " + s.optString("fis_no") + (imza != null ? " (imzalı)." : ".") + (ek.isEmpty() ? "" : " " + String.join(" ", ek)))
            .put("bildirim", "1".equals(r.s("bildir")) ? "Müşteriye teslim bildirimi gönderildi." : "");
    }

    /** A customer account movement, as the customer card and the portal's statement read them. */
    static JSONObject hareket(Istek r, int cari, double borc, double alacak, String aciklama) throws Exception {
        return r.veri().ekle("cari_hareketler", new JSONObject().put("cari_id", cari).put("tarih", LocalDateTime.now().withSecond(0).withNano(0).toString())
            .put("borc", borc).put("alacak", alacak).put("aciklama", aciklama).put("vade", "").put("kullanici_id", r.hesap.optInt("id")));
    }
}
