/*
 * Registers field-staff actions in the shared Islem map. Writes go through yaz, which keeps each
 * reply in islenen under its uuid and action, so a repeated uuid gets the stored reply without
 * rerunning. sync refuses a batch if any record lacks a uuid, then replays each record through its
 * registered handler as a POST marked _kuyruk and reports per uuid, giving codes of 500 and up as
 * tekrar_dene. konum wraps any handler already registered under that name, using this class's own
 * for personel accounts or when none existed. Scans, skips, answers and uploads update the
 * noktalar entries inside devriyeler rows in place.
 */
package stub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import javax.imageio.ImageIO;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Field staff (saha): working period, face record and check, SOS and crash alarms, the offline queue
 * (sync, konum, foto_yukle), checkpoints and patrols.
 * Tables: mesailer, vardiya_plan (weekly rows: hafta_gunu), yuz_ayar, yuz_kayitlar, yuz_dogrulamalar, alarmlar,
 * konumlar, saha_ayar, projeler, noktalar (sorular inside), devriyeler (noktalar inside, as the customer report
 * reads them), okutmalar, devriye_medya, islenen (replies by uuid, so a write sent twice counts once).
 * Patrol actions named here: devriye_durum, devriye_basla, devriye_okut, devriye_atla, devriye_bitir.
 */
public final class AlanSaha {
    private AlanSaha() {}

    static final DateTimeFormatter ZAMAN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final String[] GUNLER = {"Pazartesi", "Salı", "Çarşamba", "Perşembe", "Cuma", "Cumartesi", "Pazar"};

    public static void kaydet(Map<String, Islem> m) {
        m.put("saha_ozet", AlanSaha::sahaOzet);
        yaz(m, "mesai_basla", AlanSaha::mesaiBasla);
        yaz(m, "mesai_bitir", AlanSaha::mesaiBitir);
        m.put("yuz_durum", r -> yuzDurum(r));
        m.put("yuz_kayit", AlanSaha::yuzKayit);
        m.put("yuz_sil", r -> {
            JSONArray t = r.veri().tablo("yuz_kayitlar");
            for (int i = t.length() - 1; i >= 0; i--)
                if (t.getJSONObject(i).optInt("hesap_id") == r.hesap.optInt("id")) t.remove(i);
            return yuzDurum(r);
        });
        m.put("yuz_dogrula", AlanSaha::yuzDogrula);
        yaz(m, "sos", AlanSaha::alarm);
        yaz(m, "carpma", AlanSaha::alarm);
        m.put("sync", r -> sync(r, m));
        Islem ofisKonum = m.get("konum");
        m.put("konum", r -> ofisKonum == null || "personel".equals(r.hesap.optString("tip")) ? konum(r) : ofisKonum.yap(r));
        yaz(m, "foto_yukle", AlanSaha::fotoYukle);
        m.put("devriye_medya", AlanSaha::medya);
        yaz(m, "cevap_kaydet", AlanSaha::cevapKaydet);
        yaz(m, "okutma_not", r -> {
            okutma(r)[1].put("not", r.s("not"));
            return new JSONObject();
        });
        m.put("nokta_projeler", AlanSaha::noktaProjeler);
        m.put("nokta_listesi", AlanSaha::noktaListesi);
        yaz(m, "nokta_ekle", AlanSaha::noktaEkle);
        yaz(m, "nokta_guncelle", AlanSaha::noktaGuncelle);
        m.put("kart_sorgu", r -> {
            JSONObject n = kartli(r.veri(), r.i("proje_id"), r.s("kart_no"), 0);
            return new JSONObject().put("kayitli", n != null)
                .put("nokta", n == null ? JSONObject.NULL : new JSONObject().put("ad", n.optString("ad")));
        });
        m.put("devriye_durum", AlanSaha::devriyeDurum);
        yaz(m, "devriye_basla", AlanSaha::devriyeBasla);
        yaz(m, "devriye_okut", AlanSaha::devriyeOkut);
        yaz(m, "devriye_atla", AlanSaha::devriyeAtla);
        yaz(m, "devriye_bitir", AlanSaha::devriyeBitir);
        m.put("devriye_gecmis", AlanSaha::devriyeGecmis);
        m.put("devriye_gecmis_detay", AlanSaha::devriyeDetay);
    }

    /** A write keyed by its uuid: the same uuid again gets the first reply and changes nothing. */
    private static void yaz(Map<String, Islem> m, String ad, Islem is) {
        m.put(ad, r -> {
            String u = r.s("uuid");
            if (!u.isEmpty())
                for (JSONObject x : r.veri().satirlar("islenen"))
                    if (u.equals(x.optString("uuid")) && ad.equals(x.optString("a"))) return new JSONObject(x.optString("cevap"));
            JSONObject c = is.yap(r);
            if (!u.isEmpty() && c != null)
                r.veri().ekle("islenen", new JSONObject().put("uuid", u).put("a", ad).put("cevap", c.toString()));
            return c;
        });
    }

    // ── Ortak ──

    static int ben(Istek r) { return r.hesap.optInt("id"); }

    static String simdi() { return LocalDateTime.now().withNano(0).format(ZAMAN); }

    /** The client's time of the event (zaman, epoch ms), else now: queued writes keep when they happened. */
    static String zaman(Istek r) throws Exception {
        long ms;
        try { ms = Long.parseLong(r.s("zaman")); } catch (NumberFormatException e) { return simdi(); }
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault()).withNano(0).format(ZAMAN);
    }

    static long ms(String t) throws Exception {
        return t.length() < 19 ? 0 : LocalDateTime.parse(t.replace(' ', 'T')).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    static JSONObject ayar(Veri v, String tablo) throws Exception {
        List<JSONObject> l = v.satirlar(tablo);
        return l.isEmpty() ? new JSONObject() : l.get(0);
    }

    static double acc(Istek r) { return r.p.containsKey("acc") ? r.d("acc") : r.d("dogruluk"); }

    static boolean konumlu(Istek r) { return !r.s("lat").isEmpty() && !r.s("lng").isEmpty(); }

    /** Metres between two points (haversine). */
    static double mesafe(double a1, double o1, double a2, double o2) throws Exception {
        double da = Math.toRadians(a2 - a1), dl = Math.toRadians(o2 - o1);
        double h = Math.sin(da / 2) * Math.sin(da / 2)
            + Math.cos(Math.toRadians(a1)) * Math.cos(Math.toRadians(a2)) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371000 * 2 * Math.atan2(Math.sqrt(h), Math.sqrt(1 - h));
    }

    static String projeAd(Veri v, int id) throws Exception {
        JSONObject p = v.bul("projeler", id);
        return p == null ? "" : p.optString("ad");
    }

    static Object nul(Object o) { return o == null ? JSONObject.NULL : o; }

    // ── Mesai ──

    static JSONObject acikMesai(Veri v, int hesap) throws Exception {
        for (JSONObject x : v.satirlar("mesailer"))
            if (x.optInt("hesap_id") == hesap && x.optString("bitis").isEmpty()) return x;
        return null;
    }

    /** This week's planned shifts of a person on a day (weekly rows, hafta_gunu 1 = Monday). */
    static List<JSONObject> plan(Veri v, int hesap, LocalDate g) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject x : v.satirlar("vardiya_plan"))
            if (x.optInt("hesap_id") == hesap && x.optInt("hafta_gunu") == g.getDayOfWeek().getValue()) l.add(x);
        return l;
    }

    static JSONObject simdikiPlan(Veri v, int hesap) throws Exception {
        String saat = LocalDateTime.now().toLocalTime().toString().substring(0, 5);
        for (JSONObject x : plan(v, hesap, LocalDate.now()))
            if (saat.compareTo(x.optString("baslangic")) >= 0 && saat.compareTo(x.optString("bitis")) < 0) return x;
        return null;
    }

    /** saha_ozet.mesai: on duty by a started period, an open patrol or the planned shift. */
    static JSONObject mesaiBilgi(Veri v, int hesap) throws Exception {
        JSONObject m = acikMesai(v, hesap), d = acikDevriye(v, hesap), p = simdikiPlan(v, hesap);
        boolean mesaide = m != null || d != null || p != null;
        String bugun = LocalDate.now().toString();
        return new JSONObject().put("mesaide", mesaide)
            .put("kaynak", m != null ? "mesai" : d != null ? "devriye" : p != null ? "plan" : "")
            .put("konum_takip", mesaide && ayar(v, "saha_ayar").optBoolean("konum_takip", true))
            .put("mesai", m == null ? JSONObject.NULL : new JSONObject().put("baslangic", m.optString("baslangic"))
                .put("proje_ad", projeAd(v, m.optInt("proje_id"))))
            .put("plan", p == null ? JSONObject.NULL : new JSONObject().put("proje_ad", projeAd(v, p.optInt("proje_id")))
                .put("vardiya", p.optString("vardiya_ad")).put("baslangic", bugun + " " + p.optString("baslangic"))
                .put("bitis", bugun + " " + p.optString("bitis")));
    }

    static JSONObject sahaOzet(Istek r) throws Exception {
        Veri v = r.veri();
        int h = ben(r);
        JSONObject d = acikDevriye(v, h);
        JSONArray gunler = new JSONArray();
        for (int i = 0; i < 7; i++) {
            LocalDate g = LocalDate.now().plusDays(i);
            JSONArray vl = new JSONArray();
            for (JSONObject x : plan(v, h, g)) {
                JSONObject p = v.bul("projeler", x.optInt("proje_id"));
                vl.put(new JSONObject(x.toString()).put("proje_ad", projeAd(v, x.optInt("proje_id")))
                    .put("adres", p == null ? "" : p.optString("adres"))
                    .put("enlem", p == null ? JSONObject.NULL : p.opt("enlem"))
                    .put("boylam", p == null ? JSONObject.NULL : p.opt("boylam")));
            }
            gunler.put(new JSONObject().put("tarih", g.toString()).put("gun", GUNLER[g.getDayOfWeek().getValue() - 1])
                .put("izin", JSONObject.NULL).put("tatil", JSONObject.NULL).put("vardiyalar", vl));
        }
        int[] say = d == null ? null : sayilar(d);
        return new JSONObject().put("sunucu_ms", System.currentTimeMillis())
            .put("personel", new JSONObject().put("ad_soyad", r.hesap.optString("ad")).put("gorev", r.hesap.optString("gorev")))
            .put("mesai", mesaiBilgi(v, h))
            .put("aktif_devriye", d == null ? JSONObject.NULL : new JSONObject().put("proje_ad", projeAd(v, d.optInt("proje_id")))
                .put("okunan", say[0]).put("toplam", say[1]).put("baslangic", d.optString("baslangic")))
            .put("gunler", gunler);
    }

    static JSONObject mesaiBasla(Istek r) throws Exception {
        Veri v = r.veri();
        int h = ben(r);
        yuzGerekli(r, "mesai");
        JSONObject m = acikMesai(v, h);
        if (m != null)
            return new JSONObject().put("zaten_acik", true).put("baslangic", m.optString("baslangic"))
                .put("projeye_uzaklik_m", JSONObject.NULL).put("puantaj", "").put("mesai", mesaiBilgi(v, h));
        JSONObject p = simdikiPlan(v, h);
        JSONObject proje = p == null ? null : v.bul("projeler", p.optInt("proje_id"));
        Object uzak = JSONObject.NULL;
        if (proje != null && konumlu(r) && !proje.isNull("enlem"))
            uzak = (int) Math.round(mesafe(r.d("lat"), r.d("lng"), proje.optDouble("enlem"), proje.optDouble("boylam")));
        m = v.ekle("mesailer", new JSONObject().put("hesap_id", h).put("uuid", r.s("uuid")).put("baslangic", zaman(r))
            .put("bitis", "").put("proje_id", proje == null ? 0 : proje.optInt("id")).put("lat", r.s("lat"))
            .put("lng", r.s("lng")).put("dogruluk", acc(r)).put("yuz_dogrulama_id", r.i("yuz_dogrulama_id")));
        return new JSONObject().put("zaten_acik", false).put("baslangic", m.optString("baslangic"))
            .put("projeye_uzaklik_m", uzak).put("puantaj", "giris_yazildi").put("mesai", mesaiBilgi(v, h));
    }

    static JSONObject mesaiBitir(Istek r) throws Exception {
        Veri v = r.veri();
        JSONObject m = acikMesai(v, ben(r));
        if (m == null) throw new Hata(409, new JSONObject().put("kod", "mesai_yok").put("mesaj", "Açık mesainiz yok."));
        m.put("bitis", zaman(r)).put("bitis_lat", r.s("lat")).put("bitis_lng", r.s("lng"));
        long dk = Math.max(0, (ms(m.optString("bitis")) - ms(m.optString("baslangic"))) / 60000);
        return new JSONObject().put("sure_dk", dk).put("puantaj", "cikis_yazildi").put("mesai", mesaiBilgi(v, ben(r)));
    }

    // ── Yüz kaydı ve doğrulama ──

    static JSONObject yuzKaydi(Istek r) throws Exception {
        for (JSONObject x : r.veri().satirlar("yuz_kayitlar")) if (x.optInt("hesap_id") == ben(r)) return x;
        return null;
    }

    static JSONObject yuzDurum(Istek r) throws Exception {
        JSONObject a = ayar(r.veri(), "yuz_ayar"), k = yuzKaydi(r);
        return new JSONObject().put("acik", a.optBoolean("acik")).put("durum", k == null ? "" : k.optString("durum"))
            .put("kayit_zamani", k == null ? "" : k.optString("kayit_zamani"))
            .put("mesai_gerekli", a.optBoolean("mesai_gerekli")).put("devriye_gerekli", a.optBoolean("devriye_gerekli"))
            .put("mod", a.optString("mod")).put("riza_guncel", k == null || a.optString("riza_surum").equals(k.optString("riza_surum")))
            .put("riza_metni", a.optString("riza_metni")).put("riza_surum", a.optString("riza_surum"));
    }

    /** A grey 16x16 thumbnail of a photo; null when it is no image or flat (no face in it). */
    static int[] yuzIzi(byte[] b) throws Exception {
        BufferedImage im = b == null ? null : ImageIO.read(new ByteArrayInputStream(b));
        if (im == null) return null;
        int[] g = new int[256];
        double top = 0, kare = 0;
        for (int i = 0; i < 256; i++) {
            int c = im.getRGB(i % 16 * im.getWidth() / 16, i / 16 * im.getHeight() / 16);
            g[i] = ((c >> 16 & 255) + (c >> 8 & 255) + (c & 255)) / 3;
            top += g[i];
            kare += g[i] * g[i];
        }
        double ort = top / 256;
        return Math.sqrt(kare / 256 - ort * ort) < 8 ? null : g;
    }

    static JSONObject yuzKayit(Istek r) throws Exception {
        JSONObject a = ayar(r.veri(), "yuz_ayar");
        if (!a.optBoolean("acik")) throw new Hata(403, new JSONObject().put("kod", "modul_kapali").put("mesaj", "Yüz doğrulama firmanızda kapalı."));
        if (!r.s("riza").equals("1") || !r.s("riza_surum").equals(a.optString("riza_surum")))
            throw new Hata(409, new JSONObject().put("kod", "riza_surum").put("mesaj", "Rıza metni güncellendi.")
                .put("riza_metni", a.optString("riza_metni")).put("riza_surum", a.optString("riza_surum")));
        Dosya f = r.dosyalar.get("foto");
        if (yuzIzi(f == null ? null : f.veri) == null)
            throw new Hata(422, new JSONObject().put("kod", "yuz_yok").put("mesaj", "Fotoğrafta yüz bulunamadı."));
        JSONObject k = yuzKaydi(r);
        if (k == null) k = r.veri().ekle("yuz_kayitlar", new JSONObject().put("hesap_id", ben(r)));
        k.put("durum", "bekliyor").put("kayit_zamani", simdi()).put("riza_surum", r.s("riza_surum"))
            .put("foto", Base64.getEncoder().encodeToString(f.veri));
        return yuzDurum(r);
    }

    static JSONObject yuzDogrula(Istek r) throws Exception {
        JSONObject k = yuzKaydi(r);
        if (k == null || !k.optString("durum").equals("onayli"))
            throw new Hata(409, new JSONObject().put("kod", "kayit_yok").put("mesaj", "Onaylı yüz kaydınız yok."));
        Dosya f = r.dosyalar.get("foto");
        int[] a = yuzIzi(Base64.getDecoder().decode(k.optString("foto"))), b = yuzIzi(f == null ? null : f.veri);
        double fark = 255;
        if (a != null && b != null) {
            fark = 0;
            for (int i = 0; i < 256; i++) fark += Math.abs(a[i] - b[i]) / 256.0;
        }
        if (fark > 24) return new JSONObject().put("engel", true).put("basarili", false).put("mesaj", "Yüzünüz kayıtla eşleşmedi.");
        JSONObject d = r.veri().ekle("yuz_dogrulamalar", new JSONObject().put("hesap_id", ben(r)).put("olay", r.s("olay"))
            .put("zaman", simdi()).put("kullanildi", false));
        return new JSONObject().put("basarili", true).put("dogrulama_id", d.optInt("id"));
    }

    /** When the firm requires a face check for this event and the person has an approved record, the id must be fresh. */
    static void yuzGerekli(Istek r, String olay) throws Exception {
        JSONObject a = ayar(r.veri(), "yuz_ayar"), k = yuzKaydi(r);
        if (!a.optBoolean("acik") || !a.optBoolean(olay + "_gerekli") || !"zorunlu".equals(a.optString("mod"))
            || k == null || !k.optString("durum").equals("onayli")) return;
        JSONObject d = r.veri().bul("yuz_dogrulamalar", r.i("yuz_dogrulama_id"));
        if (d == null || d.optInt("hesap_id") != ben(r) || !olay.equals(d.optString("olay")) || d.optBoolean("kullanildi"))
            throw new Hata(422, new JSONObject().put("kod", "yuz_dogrulama_gerekli").put("mesaj", "Yüz doğrulaması gerekiyor."));
        d.put("kullanildi", true);
    }

    // ── Alarm ──

    static JSONObject alarm(Istek r) throws Exception {
        JSONObject d = devriyeBul(r, false);
        String tur = r.a.equals("carpma") ? "carpma" : "sos";
        r.veri().ekle("alarmlar", new JSONObject().put("tur", tur).put("tip", r.s("tip")).put("hesap_id", ben(r))
            .put("personel", r.hesap.optString("ad")).put("proje_id", d == null ? 0 : d.optInt("proje_id"))
            .put("devriye_id", d == null ? 0 : d.optInt("id")).put("zaman", zaman(r))
            .put("metin", tur.equals("carpma") ? "Çarpma algılandı (" + r.s("ivme_g") + " g)" : r.s("mesaj"))
            .put("lat", r.s("lat")).put("lng", r.s("lng")).put("acik", true));
        return new JSONObject().put("mesaj", "Alarm iletildi.");
    }

    // ── Kuyruk uçları ──

    /** Runs each queued operation through its own action, as if sent alone; one result per uuid. */
    static JSONObject sync(Istek r, Map<String, Islem> m) throws Exception {
        JSONArray l = r.govde == null ? new JSONArray() : r.govde.optJSONArray("islemler");
        JSONArray sonuc = new JSONArray();
        // a batch is checked whole before any record runs: a record with no uuid (the key that keeps a resend single) refuses it
        for (int i = 0; l != null && i < l.length(); i++)
            if (l.getJSONObject(i).optString("uuid").isBlank()) throw new Hata(400, "Geçersiz kayıt: uuid yok.");
        for (int i = 0; l != null && i < l.length(); i++) {
            JSONObject x = l.getJSONObject(i), veri = x.optJSONObject("veri");
            Istek s = new Istek();
            s.sunucu = r.sunucu;
            s.a = x.optString("a");
            s.yontem = "POST";
            s.anahtar = r.anahtar;
            s.hesap = r.hesap;
            if (veri != null) for (String k : veri.keySet()) s.p.put(k, String.valueOf(veri.get(k)));
            s.p.put("uuid", x.optString("uuid"));
            s.p.put("_kuyruk", "1");
            JSONObject c = new JSONObject().put("uuid", x.optString("uuid"));
            Islem is = m.get(s.a);
            try {
                if (is == null || s.a.equals("sync")) throw new Hata(400, "Bilinmeyen işlem: " + s.a);
                is.yap(s);
                c.put("ok", true);
            } catch (Hata h) {
                c.put("ok", false).put("kod", h.kod >= 500 ? "tekrar_dene" : h.govde.optString("kod")).put("mesaj", h.getMessage());
            }
            sonuc.put(c);
        }
        return new JSONObject().put("sonuclar", sonuc)
            .put("mesai", new JSONObject().put("konum_takip", mesaiBilgi(r.veri(), ben(r)).optBoolean("konum_takip")));
    }

    static JSONObject konum(Istek r) throws Exception {
        JSONObject mb = mesaiBilgi(r.veri(), ben(r));
        if (!mb.optBoolean("mesaide"))
            throw new Hata(422, new JSONObject().put("kod", "mesai_disi").put("mesaj", "Mesai dışında konum alınmaz."));
        JSONArray l = r.govde == null ? null : r.govde.optJSONArray("noktalar");
        JSONObject dv = acikDevriye(r.veri(), ben(r)), ms = acikMesai(r.veri(), ben(r));
        for (int i = 0; l != null && i < l.length(); i++) {
            JSONObject n = l.getJSONObject(i);
            r.veri().ekle("konumlar", new JSONObject().put("hesap_id", ben(r)).put("devriyede", dv != null)
                .put("proje_id", dv != null ? dv.optInt("proje_id") : ms != null ? ms.optInt("proje_id") : 0).put("lat", n.optDouble("lat"))
                .put("lng", n.optDouble("lng")).put("acc", n.opt("acc") == null ? JSONObject.NULL : n.opt("acc"))
                .put("adim", n.optInt("adim")).put("zaman", n.optLong("zaman")));
        }
        return new JSONObject().put("konum_takip", mb.optBoolean("konum_takip"))
            .put("konum_aralik_sn", ayar(r.veri(), "saha_ayar").optInt("konum_aralik_sn", 60));
    }

    static JSONObject fotoYukle(Istek r) throws Exception {
        Dosya f = r.dosyalar.get("dosya");
        if (f == null || f.veri.length == 0) throw new Hata(400, "Dosya yok.");
        JSONObject d, n;
        if (r.p.containsKey("okutma_id") || r.p.containsKey("okutma_uuid")) {
            JSONObject[] o = okutma(r);
            d = o[0];
            n = o[1];
        } else if (r.p.containsKey("atlama_id") || r.p.containsKey("atlama_uuid")) {
            JSONObject[] o = bul(r, "atlama");
            if (o == null) throw new Hata(404, new JSONObject().put("kod", "atlama_bulunamadi").put("mesaj", "Atlama kaydı yok."));
            d = o[0];
            n = o[1];
        } else {
            d = devriyeBul(r, true);
            n = null;
        }
        String tip = f.tur.startsWith("video") ? "video" : "foto";
        JSONObject md = r.veri().ekle("devriye_medya", new JSONObject().put("devriye_id", d.optInt("id"))
            .put("nokta_id", n == null ? 0 : n.optInt("nokta_id")).put("soru_id", r.i("soru_id")).put("tip", tip)
            .put("tur", f.tur).put("veri", Base64.getEncoder().encodeToString(f.veri)).put("zaman", zaman(r)));
        (n == null ? d : n).getJSONArray("medya").put(new JSONObject().put("id", md.optInt("id")).put("tip", tip)
            .put("soru_id", r.i("soru_id")));
        if (n != null && n.has("cevaplar")) n.put("cevap_durumu", new JSONObject().put("tamam", tamam(n, r.veri().bul("noktalar", n.optInt("nokta_id")))));
        return new JSONObject();
    }

    static JSONObject medya(Istek r) throws Exception {
        JSONObject md = r.veri().bul("devriye_medya", r.i("id"));
        if (md == null) throw new Hata(404, "Dosya bulunamadı.");
        return r.ham(Base64.getDecoder().decode(md.optString("veri")), md.optString("tur"));
    }

    // ── Noktalar ──

    /** The card number as the app normalises it (kartNorm): upper case, only A-Z, 0-9, '_' and '.'. */
    static String kartNorm(String k) throws Exception {
        StringBuilder b = new StringBuilder();
        for (char c : k.toUpperCase(Locale.ROOT).toCharArray())
            if (c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '_' || c == '.') b.append(c);
        return b.toString();
    }

    /** The app's kartOzet: first 16 hex digits of SHA-256 of "firmaId|KART". */
    static String kartOzet(int firma, String kart) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest((firma + "|" + kartNorm(kart)).getBytes(StandardCharsets.UTF_8));
        StringBuilder b = new StringBuilder();
        for (byte x : d) b.append(String.format("%02x", x));
        return b.substring(0, 16);
    }

    static JSONObject kartli(Veri v, int proje, String kart, int haric) throws Exception {
        String k = kartNorm(kart);
        if (k.isEmpty()) return null;
        for (JSONObject n : v.satirlar("noktalar"))
            if (n.optInt("proje_id") == proje && n.optInt("id") != haric && k.equals(kartNorm(n.optString("kart_no")))) return n;
        return null;
    }

    static void kartKayitli(JSONObject n) throws Exception {
        throw new Hata(409, new JSONObject().put("kod", "kart_kayitli").put("nokta_ad", n.optString("ad"))
            .put("mesaj", "Bu kart “" + n.optString("ad") + "” noktasında kayıtlı."));
    }

    static void yetki(Istek r) throws Exception {
        if (!r.hesap.optString("tip").equals("personel")) return;
        JSONArray k = r.hesap.optJSONArray("kutular");
        for (int i = 0; k != null && i < k.length(); i++) if (k.getJSONObject(i).optString("kod").equals("nokta_tanimla")) return;
        throw new Hata(403, new JSONObject().put("kod", "yetki_yok").put("mesaj", "Nokta tanımlama yetkiniz yok."));
    }

    static List<JSONObject> projeNoktalari(Veri v, int proje, boolean aktifler) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject n : v.satirlar("noktalar"))
            if (n.optInt("proje_id") == proje && (!aktifler || n.optBoolean("aktif", true))) l.add(n);
        l.sort(Comparator.comparingInt(n -> n.optInt("sira")));
        return l;
    }

    static JSONObject noktaProjeler(Istek r) throws Exception {
        yetki(r);
        JSONArray l = new JSONArray();
        for (JSONObject p : r.veri().satirlar("projeler"))
            if (p.optBoolean("devriye"))
                l.put(new JSONObject().put("id", p.optInt("id")).put("ad", p.optString("ad")).put("kod", p.optString("kod"))
                    .put("nokta", projeNoktalari(r.veri(), p.optInt("id"), false).size()));
        return new JSONObject().put("qr_uretilebilir", ayar(r.veri(), "saha_ayar").optBoolean("qr_uretilebilir")).put("projeler", l);
    }

    static JSONObject noktaListesi(Istek r) throws Exception {
        yetki(r);
        JSONArray l = new JSONArray();
        for (JSONObject n : projeNoktalari(r.veri(), r.i("proje_id"), false)) {
            String k = kartNorm(n.optString("kart_no"));
            l.put(new JSONObject().put("id", n.optInt("id")).put("ad", n.optString("ad")).put("sira", n.optInt("sira"))
                .put("aktif", n.optBoolean("aktif", true)).put("kart_tipi", n.optString("kart_tipi"))
                .put("kart_son", k.substring(Math.max(0, k.length() - 4))).put("enlem", nul(n.opt("enlem")))
                .put("boylam", nul(n.opt("boylam"))).put("kaynak", n.optString("kaynak")).put("aciklama", n.optString("aciklama"))
                .put("duzenlenebilir", true));
        }
        return new JSONObject().put("noktalar", l);
    }

    static List<String> konumUyari(Istek r) throws Exception {
        List<String> u = new ArrayList<>();
        if (!konumlu(r)) u.add("Konum alınamadı: nokta konumsuz kaydedildi.");
        else if (acc(r) > 50) u.add("Konum doğruluğu düşük (±" + Math.round(acc(r)) + " m).");
        return u;
    }

    static JSONObject noktaEkle(Istek r) throws Exception {
        yetki(r);
        Veri v = r.veri();
        int proje = r.i("proje_id");
        if (v.bul("projeler", proje) == null) throw new Hata(404, "Proje bulunamadı.");
        String kart = r.s("kart_no");
        if (r.s("qr_uret").equals("1")) {
            if (!ayar(v, "saha_ayar").optBoolean("qr_uretilebilir")) throw new Hata(403, "QR kodu üretilemez.");
            kart = "QR" + UUID.randomUUID().toString().replace("-", "").substring(0, 10).toUpperCase(Locale.ROOT);
        } else if (kartNorm(kart).isEmpty()) throw new Hata(400, "Kart kodu yok.");
        JSONObject var = kartli(v, proje, kart, 0);
        if (var != null) kartKayitli(var);
        int sira = 0;
        for (JSONObject n : projeNoktalari(v, proje, false)) sira = Math.max(sira, n.optInt("sira"));
        v.ekle("noktalar", new JSONObject().put("proje_id", proje).put("ad", r.s("ad")).put("sira", sira + 1).put("aktif", true)
            .put("kart_tipi", r.s("kart_tipi")).put("kart_no", kart).put("aciklama", r.s("aciklama")).put("kaynak", "mobil")
            .put("enlem", konumlu(r) ? r.d("lat") : JSONObject.NULL).put("boylam", konumlu(r) ? r.d("lng") : JSONObject.NULL)
            .put("sorular", new JSONArray()));
        return new JSONObject().put("kart_no", r.s("qr_uret").equals("1") ? kart : "").put("uyari", new JSONArray(konumUyari(r)));
    }

    static JSONObject noktaGuncelle(Istek r) throws Exception {
        yetki(r);
        JSONObject n = r.veri().bul("noktalar", r.i("id"));
        if (n == null) throw new Hata(404, "Nokta bulunamadı.");
        List<String> u = new ArrayList<>();
        if (r.p.containsKey("aktif")) {
            if (r.hesap.optString("tip").equals("personel")) throw new Hata(403, new JSONObject().put("kod", "yetki_yok").put("mesaj", "Yetkiniz yok."));
            n.put("aktif", r.s("aktif").equals("1"));
        }
        if (r.p.containsKey("kart_no")) {
            JSONObject var = kartli(r.veri(), n.optInt("proje_id"), r.s("kart_no"), n.optInt("id"));
            if (var != null) kartKayitli(var);
            n.put("kart_no", r.s("kart_no")).put("kart_tipi", r.s("kart_tipi"));
        }
        if (r.p.containsKey("ad")) n.put("ad", r.s("ad"));
        if (r.s("konum_sil").equals("1")) n.put("enlem", JSONObject.NULL).put("boylam", JSONObject.NULL);
        if (konumlu(r)) {
            n.put("enlem", r.d("lat")).put("boylam", r.d("lng"));
            u = konumUyari(r);
        }
        return new JSONObject().put("uyari", new JSONArray(u));
    }

    // ── Devriye ──

    static JSONObject acikDevriye(Veri v, int hesap) throws Exception {
        for (JSONObject x : v.satirlar("devriyeler"))
            if (x.optInt("hesap_id") == hesap && x.optString("bitis").isEmpty()) return x;
        return null;
    }

    /** The patrol named by devriye_id or devriye_uuid (of this person); 404 devriye_bulunamadi when asked and missing. */
    static JSONObject devriyeBul(Istek r, boolean sart) throws Exception {
        for (JSONObject x : r.veri().satirlar("devriyeler"))
            if (x.optInt("hesap_id") == ben(r) && (r.i("devriye_id") > 0 && x.optInt("id") == r.i("devriye_id")
                || !r.s("devriye_uuid").isEmpty() && r.s("devriye_uuid").equals(x.optString("uuid")))) return x;
        if (sart) throw new Hata(404, new JSONObject().put("kod", "devriye_bulunamadi").put("mesaj", "Devriye bulunamadı."));
        return null;
    }

    /** {devriye, point entry} of a scan or skip named by &lt;tur&gt;_id or &lt;tur&gt;_uuid; null if none. */
    static JSONObject[] bul(Istek r, String tur) throws Exception {
        int id = r.i(tur + "_id");
        String u = r.s(tur + "_uuid");
        for (JSONObject d : r.veri().satirlar("devriyeler")) {
            if (d.optInt("hesap_id") != ben(r)) continue;
            JSONArray l = d.getJSONArray("noktalar");
            for (int i = 0; i < l.length(); i++) {
                JSONObject n = l.getJSONObject(i);
                if (id > 0 && n.optInt(tur + "_id") == id || id <= 0 && !u.isEmpty() && u.equals(n.optString(tur + "_uuid")))
                    return new JSONObject[] {d, n};
            }
        }
        return null;
    }

    static JSONObject[] okutma(Istek r) throws Exception {
        JSONObject[] o = bul(r, "okutma");
        if (o == null) throw new Hata(404, new JSONObject().put("kod", "okutma_bulunamadi").put("mesaj", "Okutma bulunamadı."));
        return o;
    }

    /** {read, total}. */
    static int[] sayilar(JSONObject d) throws Exception {
        JSONArray l = d.getJSONArray("noktalar");
        int ok = 0;
        for (int i = 0; i < l.length(); i++) if (l.getJSONObject(i).optBoolean("okundu")) ok++;
        return new int[] {ok, l.length()};
    }

    /** The patrol as the app holds it (DevriyeActivity.dv): points with their card hash, questions and scan. */
    static JSONObject uygulamaya(Veri v, JSONObject d, int firma) throws Exception {
        JSONObject p = v.bul("projeler", d.optInt("proje_id"));
        JSONArray l = new JSONArray(), dn = d.getJSONArray("noktalar");
        for (int i = 0; i < dn.length(); i++) {
            JSONObject x = dn.getJSONObject(i), n = v.bul("noktalar", x.optInt("nokta_id"));
            JSONObject y = new JSONObject().put("id", x.optInt("nokta_id")).put("ad", x.optString("nokta")).put("sira", x.optInt("sira"))
                .put("kart_tipi", n == null ? "" : n.optString("kart_tipi"))
                .put("kart_ozet", n == null ? "" : kartOzet(firma, n.optString("kart_no")))
                .put("sorular", n == null || n.optJSONArray("sorular") == null ? new JSONArray() : n.getJSONArray("sorular"))
                .put("okundu", x.optBoolean("okundu")).put("atlandi", x.optBoolean("atlandi"))
                .put("okutma_id", x.optInt("okutma_id")).put("okutma_uuid", x.optString("okutma_uuid"))
                .put("okutma_zamani", x.optString("zaman")).put("not", x.optString("not"))
                .put("medya_sayisi", x.getJSONArray("medya").length());
            if (x.has("cevaplar")) y.put("cevaplar", x.get("cevaplar")).put("cevap_durumu", x.opt("cevap_durumu"));
            l.put(y);
        }
        return new JSONObject().put("id", d.optInt("id")).put("uuid", d.optString("uuid")).put("proje_id", d.optInt("proje_id"))
            .put("proje_ad", p == null ? "" : p.optString("ad")).put("baslangic", d.optString("baslangic"))
            .put("foto_her_okutma", p != null && p.optBoolean("foto_her_okutma")).put("noktalar", l);
    }

    /** Projects to patrol, with their active points as a patrol started offline needs them. */
    static JSONObject devriyeDurum(Istek r) throws Exception {
        Veri v = r.veri();
        int firma = r.hesap.optInt("firma_id");
        JSONArray pl = new JSONArray();
        for (JSONObject p : v.satirlar("projeler")) {
            if (!p.optBoolean("devriye")) continue;
            JSONObject bos = new JSONObject().put("proje_id", p.optInt("id")).put("noktalar", yeniNoktalar(v, p.optInt("id")));
            pl.put(new JSONObject().put("id", p.optInt("id")).put("ad", p.optString("ad")).put("kod", p.optString("kod"))
                .put("foto_her_okutma", p.optBoolean("foto_her_okutma"))
                .put("noktalar", uygulamaya(v, bos, firma).getJSONArray("noktalar")));
        }
        JSONObject d = acikDevriye(v, ben(r));
        return new JSONObject().put("devriye", d == null ? JSONObject.NULL : uygulamaya(v, d, firma)).put("projeler", pl);
    }

    static JSONArray yeniNoktalar(Veri v, int proje) throws Exception {
        JSONArray l = new JSONArray();
        for (JSONObject n : projeNoktalari(v, proje, true))
            l.put(new JSONObject().put("nokta_id", n.optInt("id")).put("nokta", n.optString("ad")).put("sira", n.optInt("sira"))
                .put("okundu", false).put("zaman", "").put("gecerli", JSONObject.NULL).put("konum_disi", false)
                .put("manuel", false).put("cevrimdisi", false).put("medya", new JSONArray()));
        return l;
    }

    static JSONObject devriyeBasla(Istek r) throws Exception {
        Veri v = r.veri();
        JSONObject d = acikDevriye(v, ben(r));
        if (d == null) {
            JSONObject p = v.bul("projeler", r.i("proje_id"));
            if (p == null || !p.optBoolean("devriye")) throw new Hata(404, "Proje bulunamadı.");
            yuzGerekli(r, "devriye");
            d = v.ekle("devriyeler", new JSONObject().put("uuid", r.s("uuid")).put("hesap_id", ben(r))
                .put("personel", r.hesap.optString("ad")).put("proje_id", p.optInt("id")).put("baslangic", zaman(r))
                .put("bitis", "").put("lat", r.s("lat")).put("lng", r.s("lng")).put("mesafe_m", 0).put("adim", 0)
                .put("medya", new JSONArray()).put("noktalar", yeniNoktalar(v, p.optInt("id"))));
        }
        return new JSONObject().put("devriye", uygulamaya(v, d, r.hesap.optInt("firma_id"))).put("mesai", mesaiBilgi(v, ben(r)));
    }

    static JSONObject devriyeOkut(Istek r) throws Exception {
        Veri v = r.veri();
        JSONObject d = devriyeBul(r, true);
        if (!d.optString("bitis").isEmpty()) throw new Hata(409, new JSONObject().put("kod", "devriye_bitti").put("mesaj", "Devriye bitmiş."));
        JSONObject n = kartli(v, d.optInt("proje_id"), r.s("kart_no"), 0);
        JSONObject x = null;
        JSONArray l = d.getJSONArray("noktalar");
        for (int i = 0; n != null && i < l.length(); i++) if (l.getJSONObject(i).optInt("nokta_id") == n.optInt("id")) x = l.getJSONObject(i);
        if (x == null) throw new Hata(422, new JSONObject().put("kod", "kart_tanimsiz").put("mesaj", "Bu kart bu devriyenin noktalarında yok."));
        if (x.optBoolean("okundu")) return new JSONObject().put("okutma_id", x.optInt("okutma_id")).put("gecerli", nul(x.opt("gecerli")));
        Object gecerli = JSONObject.NULL;
        String uyari = "";
        if (konumlu(r) && !n.isNull("enlem") && n.has("enlem")) {
            long m = Math.round(mesafe(r.d("lat"), r.d("lng"), n.optDouble("enlem"), n.optDouble("boylam")));
            gecerli = m <= 100;
            if (m > 100) uyari = "Noktadan " + m + " m uzaktasınız: okutma geçersiz sayıldı.";
        }
        JSONObject o = v.ekle("okutmalar", new JSONObject().put("devriye_id", d.optInt("id")).put("nokta_id", n.optInt("id")));
        x.put("okundu", true).put("okutma_id", o.optInt("id")).put("okutma_uuid", r.s("uuid")).put("zaman", zaman(r))
            .put("gecerli", gecerli).put("konum_disi", Boolean.FALSE.equals(gecerli))
            .put("manuel", r.s("kart_tipi").equals("manuel")).put("cevrimdisi", r.p.containsKey("_kuyruk"));
        return new JSONObject().put("okutma_id", o.optInt("id")).put("gecerli", gecerli).put("uyari", uyari);
    }

    static JSONObject devriyeAtla(Istek r) throws Exception {
        Veri v = r.veri();
        JSONObject d = devriyeBul(r, true);
        JSONArray l = d.getJSONArray("noktalar");
        for (int i = 0; i < l.length(); i++) {
            JSONObject x = l.getJSONObject(i);
            if (x.optInt("nokta_id") != r.i("nokta_id")) continue;
            if (x.optBoolean("okundu")) throw new Hata(409, "Nokta zaten okutuldu.");
            JSONObject a = v.ekle("okutmalar", new JSONObject().put("devriye_id", d.optInt("id")).put("nokta_id", r.i("nokta_id")).put("atlama", true));
            x.put("atlandi", true).put("atlama_id", a.optInt("id")).put("atlama_uuid", r.s("uuid")).put("neden", r.s("neden"));
            return new JSONObject().put("atlama_id", a.optInt("id"));
        }
        throw new Hata(404, "Nokta bu devriyede yok.");
    }

    /** Share of the points read validly, in per cent; null for a patrol without points. */
    static Object uyum(JSONObject d) throws Exception {
        JSONArray l = d.getJSONArray("noktalar");
        if (l.length() == 0) return JSONObject.NULL;
        int ok = 0;
        for (int i = 0; i < l.length(); i++) {
            JSONObject x = l.getJSONObject(i);
            if (x.optBoolean("okundu") && !Boolean.FALSE.equals(x.opt("gecerli"))) ok++;
        }
        return Math.round(100f * ok / l.length());
    }

    static JSONObject devriyeBitir(Istek r) throws Exception {
        JSONObject d = devriyeBul(r, true);
        if (d.optString("bitis").isEmpty())
            d.put("bitis", zaman(r)).put("mesafe_m", r.i("mesafe_m")).put("adim", r.i("adim"));
        return new JSONObject().put("uyum_yuzde", uyum(d)).put("mesai", mesaiBilgi(r.veri(), ben(r)));
    }

    static JSONObject gecmisSatir(Veri v, JSONObject d) throws Exception {
        int[] say = sayilar(d);
        int gecersiz = 0, medya = 0;
        JSONArray l = d.getJSONArray("noktalar");
        for (int i = 0; i < l.length(); i++) {
            if (Boolean.FALSE.equals(l.getJSONObject(i).opt("gecerli"))) gecersiz++;
            medya += l.getJSONObject(i).getJSONArray("medya").length();
        }
        boolean bitti = !d.optString("bitis").isEmpty();
        long dk = Math.max(0, ((bitti ? ms(d.optString("bitis")) : System.currentTimeMillis()) - ms(d.optString("baslangic"))) / 60000);
        return new JSONObject().put("id", d.optInt("id")).put("proje_ad", projeAd(v, d.optInt("proje_id")))
            .put("durum", !bitti ? "devam" : say[0] == say[1] ? "tamam" : "eksik").put("baslangic", d.optString("baslangic"))
            .put("bitis", d.optString("bitis")).put("sure_dk", dk).put("uyum_yuzde", uyum(d)).put("gecersiz", gecersiz)
            .put("medya_sayisi", medya).put("okunan", say[0]).put("nokta_sayisi", say[1])
            .put("adim", d.optInt("adim")).put("mesafe_m", d.optInt("mesafe_m"));
    }

    static JSONObject devriyeGecmis(Istek r) throws Exception {
        Veri v = r.veri();
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject d : v.satirlar("devriyeler")) {
            String g = d.optString("baslangic");
            if (d.optInt("hesap_id") != ben(r) || g.length() < 10) continue;
            if (!r.s("bas").isEmpty() && g.substring(0, 10).compareTo(r.s("bas")) < 0) continue;
            if (!r.s("bit").isEmpty() && g.substring(0, 10).compareTo(r.s("bit")) > 0) continue;
            l.add(d);
        }
        l.sort(Comparator.comparing((JSONObject d) -> d.optString("baslangic")).reversed());
        int adet = Math.max(1, r.i("adet") == 0 ? 20 : r.i("adet")), sayfa = Math.max(1, r.i("sayfa"));
        JSONArray s = new JSONArray();
        int uyumTop = 0, uyumAdet = 0;
        for (int i = 0; i < l.size(); i++) {
            JSONObject x = gecmisSatir(v, l.get(i));
            if (!x.isNull("uyum_yuzde") && !x.optString("bitis").isEmpty()) { uyumTop += x.optInt("uyum_yuzde"); uyumAdet++; }
            if (i >= (sayfa - 1) * adet && i < sayfa * adet) s.put(x);
        }
        return new JSONObject().put("sayfa_sayisi", Math.max(1, (l.size() + adet - 1) / adet))
            .put("ozet", new JSONObject().put("devriye", l.size()).put("ort_uyum", uyumAdet == 0 ? JSONObject.NULL : Math.round((float) uyumTop / uyumAdet)))
            .put("devriyeler", s);
    }

    static JSONObject devriyeDetay(Istek r) throws Exception {
        Veri v = r.veri();
        JSONObject d = v.bul("devriyeler", r.i("id"));
        if (d == null || d.optInt("hesap_id") != ben(r))
            throw new Hata(404, new JSONObject().put("kod", "devriye_bulunamadi").put("mesaj", "Devriye bulunamadı."));
        JSONObject s = gecmisSatir(v, d);
        long bas = ms(d.optString("baslangic")), bit = d.optString("bitis").isEmpty() ? Long.MAX_VALUE : ms(d.optString("bitis"));
        JSONArray iz = new JSONArray(), nl = new JSONArray(), l = d.getJSONArray("noktalar");
        for (JSONObject k : v.satirlar("konumlar"))
            if (k.optInt("hesap_id") == ben(r) && k.optLong("zaman") >= bas && k.optLong("zaman") <= bit)
                iz.put(new JSONArray().put(k.optDouble("lat")).put(k.optDouble("lng")));
        for (int i = 0; i < l.length(); i++) {
            JSONObject x = l.getJSONObject(i);
            nl.put(new JSONObject().put("sira", x.optInt("sira")).put("ad", x.optString("nokta")).put("okundu", x.optBoolean("okundu"))
                .put("gecerli", nul(x.opt("gecerli"))).put("manuel", x.optBoolean("manuel")).put("cevrimdisi", x.optBoolean("cevrimdisi"))
                .put("okutma_zamani", x.optString("zaman")).put("not", x.optString("not")).put("medya", x.getJSONArray("medya")));
        }
        return new JSONObject().put("devriye", new JSONObject().put("proje_ad", s.optString("proje_ad"))
                .put("baslangic", s.optString("baslangic")).put("bitis", s.optString("bitis")).put("okunan", s.optInt("okunan"))
                .put("nokta_sayisi", s.optInt("nokta_sayisi")).put("uyum_yuzde", s.opt("uyum_yuzde")).put("sure_dk", s.optLong("sure_dk"))
                .put("adim", s.optInt("adim")).put("mesafe_m", s.optInt("mesafe_m")))
            .put("iz", iz).put("noktalar", nl);
    }

    /** Answered all required questions, and every question that wants a photo has one. */
    static boolean tamam(JSONObject x, JSONObject n) throws Exception {
        JSONArray c = x.optJSONArray("cevaplar"), sorular = n == null ? null : n.optJSONArray("sorular"), md = x.getJSONArray("medya");
        for (int i = 0; sorular != null && i < sorular.length(); i++) {
            JSONObject q = sorular.getJSONObject(i);
            boolean cevapli = false, fotolu = false;
            for (int j = 0; c != null && j < c.length(); j++)
                if (c.getJSONObject(j).optInt("soru_id") == q.optInt("id") && !c.getJSONObject(j).optString("cevap").isBlank()) cevapli = true;
            for (int j = 0; j < md.length(); j++) if (md.getJSONObject(j).optInt("soru_id") == q.optInt("id")) fotolu = true;
            if (q.optBoolean("zorunlu") && !cevapli || q.optBoolean("foto") && !fotolu) return false;
        }
        return true;
    }

    static JSONObject cevapKaydet(Istek r) throws Exception {
        JSONObject[] o = okutma(r);
        JSONObject x = o[1], n = r.veri().bul("noktalar", x.optInt("nokta_id"));
        JSONArray c = new JSONArray(r.s("cevaplar").isEmpty() ? "[]" : r.s("cevaplar"));
        x.put("cevaplar", c);
        JSONArray sorular = n == null || n.optJSONArray("sorular") == null ? new JSONArray() : n.getJSONArray("sorular");
        JSONArray kritik = new JSONArray();
        int eh = 0, evet = 0;
        for (int i = 0; i < c.length(); i++)
            for (int j = 0; j < sorular.length(); j++) {
                JSONObject q = sorular.getJSONObject(j);
                String a = c.getJSONObject(i).optString("cevap").trim();
                if (q.optInt("id") != c.getJSONObject(i).optInt("soru_id") || !q.optString("tip").equals("evet_hayir")) continue;
                eh++;
                if (a.equals("evet")) evet++;
                if (q.optBoolean("kritik") && a.equals("hayir")) kritik.put(q.optInt("id"));
            }
        JSONObject durum = new JSONObject().put("tamam", tamam(x, n));
        x.put("cevap_durumu", durum);
        if (kritik.length() > 0)
            r.veri().ekle("alarmlar", new JSONObject().put("tur", "kritik_cevap").put("hesap_id", ben(r))
                .put("personel", r.hesap.optString("ad")).put("proje_id", o[0].optInt("proje_id")).put("devriye_id", o[0].optInt("id"))
                .put("zaman", zaman(r)).put("metin", x.optString("nokta") + ": kritik cevap").put("lat", "").put("lng", "").put("acik", true));
        return new JSONObject().put("cevap_durumu", durum).put("kritik_soru_ids", kritik)
            .put("puan_yuzde", eh == 0 ? JSONObject.NULL : Math.round(1000.0 * evet / eh) / 10.0);
    }
}
