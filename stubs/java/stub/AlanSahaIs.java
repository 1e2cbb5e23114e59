/*
 * Registers the field-staff mobile actions in a map from action name to handler, and each handler
 * reads the request and works on the in-memory tables returned by `r.veri()`. `kaydet` reads the
 * `bilgilerim` handler already in the map and calls it from its own replacement, so it must run
 * after that entry has been registered. Actions wrapped by `yaz` store their reply under the
 * request's uuid and return that stored reply when the same uuid and action come again. A tour
 * collects visits and trace points until `tur_bitir` closes it. An inspection stays a draft,
 * edited through `taslak`, until `denetim_bitir` marks it complete, and `sonuc` then scores its
 * answers.
 */
package stub;

import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Field staff, second part: the mobile tour (tur_*, trace tur_iz), site inspections (denetim_*), attendance record,
 * leave, material requests, equipment, documents (files served by belge_dosya with an expiring token) and my details.
 * Tables: sahais_ayar (kapali: module codes switched off), turlar (iz, ziyaretler inside), tur_plan, denetim_sablonlar,
 * denetim_sorular, denetim_vardiyalar, denetim_personel, denetimler (cevaplar, yoklama inside), denetim_fotolar,
 * puantaj (ay_once: months before this one, gun: day), izin_turler, izin_hak, izinler, talep_secenekler, talep_urunler, talepler,
 * zimmetler, belgeler, belge_dosyalar (belge_id 0: other files), sahais_islenen (replies by uuid).
 */
public final class AlanSahaIs {
    private AlanSahaIs() {}

    private static final SecureRandom RASTGELE = new SecureRandom();

    public static void kaydet(Map<String, Islem> m) {
        m.put("tur_durum", r -> new JSONObject().put("tur", turJson(r, acikTur(r))).put("ayar", ayar(r)));
        yaz(m, "tur_basla", AlanSahaIs::turBasla);
        m.put("tur_projeler", AlanSahaIs::turProjeler);
        yaz(m, "tur_ziyaret", AlanSahaIs::turZiyaret);
        m.put("tur_bitir", AlanSahaIs::turBitir);
        m.put("tur_gecmis", r -> {
            JSONArray l = new JSONArray();
            for (JSONObject t : yeniden(benim(r, "turlar"))) l.put(turJson(r, t));
            return new JSONObject().put("liste", l);
        });
        m.put("tur_iz", AlanSahaIs::turIz);
        m.put("denetim_proje", AlanSahaIs::denetimProje);
        yaz(m, "denetim_basla", AlanSahaIs::denetimBasla);
        m.put("denetim_form", AlanSahaIs::denetimForm);
        m.put("denetim_cevap", r -> {
            JSONObject d = taslak(r), c = new JSONObject().put("deger", r.s("cevap")).put("aciklama", r.s("aciklama"));
            if (r.s("cevap").isEmpty() && r.s("aciklama").isEmpty()) d.getJSONObject("cevaplar").remove(r.s("soru_id"));
            else d.getJSONObject("cevaplar").put(r.s("soru_id"), c);
            return new JSONObject();
        });
        m.put("denetim_foto", AlanSahaIs::denetimFoto);
        m.put("denetim_foto_sil", r -> {
            taslak(r);
            JSONArray t = r.veri().tablo("denetim_fotolar");
            for (int i = t.length() - 1; i >= 0; i--) {
                JSONObject f = t.getJSONObject(i);
                if (f.optInt("denetim_id") == r.i("denetim_id") && (r.i("id") > 0 ? f.optInt("id") == r.i("id")
                    : f.optString("uuid").equals(r.s("uuid")))) t.remove(i);
            }
            return new JSONObject();
        });
        m.put("denetim_yoklama", r -> {
            JSONObject d = taslak(r), y = new JSONObject();
            JSONArray l = new JSONArray(r.s("personel").isEmpty() ? "[]" : r.s("personel"));
            for (int i = 0; i < l.length(); i++) y.put(l.getJSONObject(i).optString("personel_id"), l.getJSONObject(i));
            d.put("yoklama", y);
            return new JSONObject();
        });
        m.put("denetim_genel", r -> {
            taslak(r).put("genel_not", r.s("genel_not")).put("muhatap", r.s("muhatap"));
            return new JSONObject();
        });
        m.put("denetim_bitir", AlanSahaIs::denetimBitir);
        m.put("denetim_sonuc", r -> new JSONObject().put("sonuc", sonuc(r.veri(), denetim(r, r.i("id")))));
        m.put("puantajim", AlanSahaIs::puantajim);
        m.put("izinlerim", AlanSahaIs::izinlerim);
        yaz(m, "izin_talep", AlanSahaIs::izinTalep);
        m.put("taleplerim", AlanSahaIs::taleplerim);
        yaz(m, "talep_ac", AlanSahaIs::talepAc);
        m.put("zimmetlerim", r -> {
            modul(r, "zimmetlerim");
            JSONArray l = new JSONArray();
            for (JSONObject z : benim(r, "zimmetler"))
                if (r.s("hepsi").equals("1") || z.optString("durum").equals("zimmette")) l.put(z);
            return new JSONObject().put("zimmetler", l);
        });
        m.put("belgelerim", AlanSahaIs::belgelerim);
        m.put("belge_dosya", AlanSahaIs::belgeDosya);
        Islem izin = m.get("bilgilerim");  // the office area's check: only accounts with the bilgilerim box
        m.put("bilgilerim", r -> { izin.yap(r); return new JSONObject().put("bilgiler", new JSONObject().put("ad", r.hesap.optString("ad"))
            .put("telefon", r.hesap.optString("telefon")).put("eposta", r.hesap.optString("eposta"))
            .put("adres", r.hesap.optString("adres")).put("bildirim", r.hesap.optBoolean("bildirim", true))
            .put("foto", r.hesap.optString("foto"))); });
        m.put("bilgilerim_kaydet", r -> {
            if (!r.s("eposta").isEmpty() && !r.s("eposta").contains("@")) throw new Hata(422, "E-posta adresi geçersiz.");
            for (String k : new String[]{"telefon", "eposta", "adres"}) r.hesap.put(k, r.s(k));
            r.hesap.put("bildirim", !r.s("bildirim").equals("0"));
            return new JSONObject().put("mesaj", "Bilgileriniz kaydedildi.");
        });
        m.put("bilgilerim_foto", r -> {
            Dosya f = r.dosyalar.get("foto");
            if (f == null || f.veri.length == 0) throw new Hata(422, "Fotoğraf gelmedi.");
            r.hesap.put("foto", "foto_" + ben(r) + ".jpg").put("foto_boyut", f.veri.length);
            return new JSONObject().put("mesaj", "Fotoğrafınız yüklendi.");
        });
        m.put("sifre_degistir", r -> {
            if (!r.s("eski").equals(r.hesap.optString("sifre"))) throw new Hata(422, "Mevcut şifre hatalı.");
            if (r.s("yeni").length() < 4) throw new Hata(422, "Yeni şifre en az 4 karakter olmalı.");
            r.hesap.put("sifre", r.s("yeni"));
            JSONArray t = r.veri().tablo("oturumlar");
            for (int i = t.length() - 1; i >= 0; i--) {
                JSONObject o = t.getJSONObject(i);
                if (o.optInt("hesap_id") == ben(r) && !o.optString("anahtar").equals(r.anahtar)) t.remove(i);
            }
            return new JSONObject().put("mesaj", "Şifreniz değiştirildi; diğer cihazlardaki oturumlar kapandı.");
        });
    }

    // ── Ortak ──

    /** The same uuid twice (a retry, or direct and through sync) gives the first reply again. */
    private static void yaz(Map<String, Islem> m, String ad, Islem is) {
        m.put(ad, r -> {
            String u = r.s("uuid");
            if (!u.isEmpty())
                for (JSONObject x : r.veri().satirlar("sahais_islenen"))
                    if (u.equals(x.optString("uuid")) && ad.equals(x.optString("a"))) return new JSONObject(x.optString("cevap"));
            JSONObject c = is.yap(r);
            if (!u.isEmpty() && c != null)
                r.veri().ekle("sahais_islenen", new JSONObject().put("uuid", u).put("a", ad).put("cevap", c.toString()));
            return c;
        });
    }

    static int ben(Istek r) { return r.hesap.optInt("id"); }

    static JSONObject ayar(Istek r) throws Exception { return AlanSaha.ayar(r.veri(), "sahais_ayar"); }

    static void modul(Istek r, String kod) throws Exception {
        JSONArray k = ayar(r).optJSONArray("kapali");
        for (int i = 0; k != null && i < k.length(); i++)
            if (kod.equals(k.optString(i)))
                throw new Hata(403, new JSONObject().put("kod", "modul_kapali").put("mesaj", "Bu bölüm firmanızda kapalı."));
    }

    static List<JSONObject> benim(Istek r, String tablo) {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject x : r.veri().satirlar(tablo)) if (x.optInt("hesap_id") == ben(r)) l.add(x);
        return l;
    }

    static List<JSONObject> yeniden(List<JSONObject> l) {
        java.util.Collections.reverse(l);
        return l;
    }

    static JSONObject o(Object... kv) throws Exception {
        JSONObject j = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]);
        return j;
    }

    static int dakika(String bas, String bit) throws Exception {
        long b = AlanSaha.ms(bas), s = bit.isEmpty() ? System.currentTimeMillis() : AlanSaha.ms(bit);
        return (int) Math.max(0, (s - b) / 60000);
    }

    /** Metres from the request's location to the project, or -1 without one of them. */
    static int uzaklik(Istek r, JSONObject p) throws Exception {
        if (!AlanSaha.konumlu(r) || !p.has("enlem")) return -1;
        return (int) Math.round(AlanSaha.mesafe(r.d("lat"), r.d("lng"), p.optDouble("enlem"), p.optDouble("boylam")));
    }

    static int yaricap(JSONObject p) { return p.optInt("alan_yaricap", 300); }

    // ── Mobil tur ──

    static JSONObject acikTur(Istek r) throws Exception {
        for (JSONObject t : benim(r, "turlar")) if (t.optString("durum").equals("acik")) return t;
        return null;
    }

    static JSONObject turJson(Istek r, JSONObject t) throws Exception {
        if (t == null) return null;
        JSONArray z = new JSONArray(), zl = t.getJSONArray("ziyaretler"), plan = new JSONArray();
        JSONObject sonraki = null;
        for (int i = 0; i < zl.length(); i++) {
            JSONObject x = new JSONObject(zl.getJSONObject(i).toString());
            JSONObject d = x.optInt("denetim_id") > 0 ? r.veri().bul("denetimler", x.optInt("denetim_id")) : null;
            if (d != null) {
                x.put("denetim_durum", d.optString("durum"));
                if (d.has("sonuc")) x.put("yuzde", sonuc(r.veri(), d).opt("yuzde"));
                x.put("sure_dk", dakika(d.optString("baslangic"), d.optString("bitis")));
            }
            z.put(x);
        }
        for (JSONObject p : benim(r, "tur_plan")) {
            JSONObject pr = r.veri().bul("projeler", p.optInt("proje_id"));
            boolean geldi = false;
            for (int i = 0; i < zl.length(); i++) geldi |= zl.getJSONObject(i).optInt("proje_id") == p.optInt("proje_id");
            if (!geldi && sonraki == null) sonraki = o("ad", pr.optString("ad"));
            plan.put(o("ad", pr.optString("ad"), "ziyaret_edildi", geldi));
        }
        return o("id", t.optInt("id"), "no", t.optString("no"), "durum", t.optString("durum"),
            "baslangic", t.optString("baslangic"), "bitis", t.optString("bitis"),
            "km", t.getJSONArray("iz").length() < 2 ? null : km(t.getJSONArray("iz")),
            "sure_dk", dakika(t.optString("baslangic"), t.optString("bitis")), "ziyaret_sayisi", zl.length(),
            "sonraki", sonraki, "ziyaretler", z, "plan", plan);
    }

    static double km(JSONArray iz) throws Exception {
        double m = 0;
        for (int i = 1; i < iz.length(); i++) {
            JSONArray a = iz.getJSONArray(i - 1), b = iz.getJSONArray(i);
            m += AlanSaha.mesafe(a.getDouble(0), a.getDouble(1), b.getDouble(0), b.getDouble(1));
        }
        return Math.round(m / 100) / 10.0;
    }

    static JSONObject turBasla(Istek r) throws Exception {
        modul(r, "tur");
        JSONObject t = acikTur(r);
        String mesaj = "Açık turunuz sürüyor.";
        if (t == null) {
            t = r.veri().ekle("turlar", o("hesap_id", ben(r), "durum", "acik", "baslangic", AlanSaha.zaman(r), "bitis", "",
                "kaynak", r.s("kaynak"), "iz", new JSONArray(), "ziyaretler", new JSONArray()));
            t.put("no", String.format("TUR-%04d", t.optInt("id")));
            if (AlanSaha.konumlu(r)) t.getJSONArray("iz").put(new JSONArray().put(r.d("lat")).put(r.d("lng")));
            mesaj = "Devriye turu başladı.";
        }
        return o("tur", turJson(r, t), "ayar", ayar(r), "mesaj", mesaj);
    }

    static JSONObject turProjeler(Istek r) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject p : r.veri().satirlar("projeler")) {
            int u = uzaklik(r, p), taslak = 0;
            for (JSONObject d : benim(r, "denetimler"))
                if (d.optInt("proje_id") == p.optInt("id") && d.optString("durum").equals("taslak")) taslak = d.optInt("id");
            l.add(o("id", p.optInt("id"), "ad", p.optString("ad"), "soru_var", sorular(r.veri(), p.optInt("id"), -1).size() > 0,
                "taslak_id", taslak, "mesafe_m", u < 0 ? null : u, "alan_icinde", u >= 0 && u <= yaricap(p)));
        }
        l.sort((a, b) -> Integer.compare(a.optInt("mesafe_m", Integer.MAX_VALUE), b.optInt("mesafe_m", Integer.MAX_VALUE)));
        return new JSONObject().put("liste", new JSONArray(l));
    }

    static JSONObject turZiyaret(Istek r) throws Exception {
        JSONObject t = acikTur(r), p = r.veri().bul("projeler", r.i("proje_id"));
        if (t == null || t.optInt("id") != r.i("tur_id"))
            throw new Hata(409, new JSONObject().put("kod", "tur_bitti").put("mesaj", "Açık turunuz yok."));
        if (p == null) throw new Hata(404, "Proje bulunamadı.");
        int u = uzaklik(r, p);
        boolean disi = u > yaricap(p);
        if (disi && ayar(r).optString("alan_kural").equals("engelle"))
            throw new Hata(403, new JSONObject().put("kod", "alan_disi")
                .put("mesaj", "Projeye " + u + " m uzaktasınız; ziyaret proje alanında kaydedilir."));
        JSONArray zl = t.getJSONArray("ziyaretler");
        zl.put(o("sira", zl.length() + 1, "proje_id", p.optInt("id"), "proje_ad", p.optString("ad"), "tip", "ziyaret",
            "varis", AlanSaha.zaman(r), "sure_dk", null, "not", r.s("not"), "alan_disi", disi, "mesafe_m", u < 0 ? null : u));
        if (AlanSaha.konumlu(r)) t.getJSONArray("iz").put(new JSONArray().put(r.d("lat")).put(r.d("lng")));
        return disi ? o("uyari", "Ziyaret kaydedildi; proje alanının dışında olarak işaretlendi.") : o("mesaj", "Ziyaret kaydedildi.");
    }

    static JSONObject turBitir(Istek r) throws Exception {
        JSONObject t = acikTur(r);
        if (t == null || t.optInt("id") != r.i("tur_id"))
            throw new Hata(409, new JSONObject().put("kod", "tur_bitti").put("mesaj", "Bu tur zaten bitmiş."));
        if (!r.s("zorla").equals("1")) {
            JSONArray zl = t.getJSONArray("ziyaretler");
            for (int i = 0; i < zl.length(); i++) {
                JSONObject d = r.veri().bul("denetimler", zl.getJSONObject(i).optInt("denetim_id"));
                if (d != null && d.optString("durum").equals("taslak"))
                    throw new Hata(409, new JSONObject().put("kod", "acik_denetim")
                        .put("mesaj", d.optString("no") + " denetimi bitmedi."));
            }
        }
        if (AlanSaha.konumlu(r)) t.getJSONArray("iz").put(new JSONArray().put(r.d("lat")).put(r.d("lng")));
        t.put("durum", "kapali").put("bitis", AlanSaha.simdi());
        JSONObject j = turJson(r, t);
        return o("tur", j, "mesaj", j.optInt("ziyaret_sayisi") + " ziyaret · " + dakika(t.optString("baslangic"), t.optString("bitis")) + " dk");
    }

    /** The trace points of the tour (or, with no tour id any more, of the account's last tour). */
    static JSONObject turIz(Istek r) throws Exception {
        JSONObject t = null;
        for (JSONObject x : benim(r, "turlar")) if (r.i("tur_id") == 0 || x.optInt("id") == r.i("tur_id")) t = x;
        if (t == null) return o("alinan", 0);
        JSONArray n = r.govde != null && r.govde.optJSONArray("noktalar") != null ? r.govde.getJSONArray("noktalar")
            : new JSONArray(r.s("noktalar").isEmpty() ? "[]" : r.s("noktalar"));
        for (int i = 0; i < n.length(); i++) {
            JSONObject p = n.getJSONObject(i);
            t.getJSONArray("iz").put(new JSONArray().put(p.getDouble("lat")).put(p.getDouble("lng")));
        }
        return o("alinan", n.length());
    }

    // ── Denetim ──

    /** Questions of a template (sablon 0: none) plus the project's own ones; sablon -1: the project's own only. */
    static List<JSONObject> sorular(Veri v, int proje, int sablon) throws Exception {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject q : v.satirlar("denetim_sorular"))
            if (q.optInt("proje_id") == proje || (sablon > 0 && q.optInt("sablon_id") == sablon)) l.add(q);
        return l;
    }

    static JSONObject taslakBul(Istek r, int proje) {
        for (JSONObject d : benim(r, "denetimler"))
            if (d.optInt("proje_id") == proje && d.optString("durum").equals("taslak")) return d;
        return null;
    }

    static JSONObject denetim(Istek r, int id) throws Exception {
        JSONObject d = r.veri().bul("denetimler", id);
        if (d == null) throw new Hata(404, "Denetim bulunamadı.");
        return d;
    }

    static JSONObject taslak(Istek r) throws Exception {
        JSONObject d = denetim(r, r.i("denetim_id"));
        if (d.optInt("hesap_id") != ben(r)) throw new Hata(403, "Bu denetimi yalnız başlatan düzenler.");
        if (!d.optString("durum").equals("taslak")) throw new Hata(409, "Denetim tamamlanmış; değiştirilemez.");
        return d;
    }

    static JSONObject denetimProje(Istek r) throws Exception {
        modul(r, "denetim");
        JSONObject p = r.veri().bul("projeler", r.i("proje_id"));
        if (p == null) throw new Hata(404, "Proje bulunamadı.");
        JSONObject a = ayar(r), t = acikTur(r), tk = taslakBul(r, p.optInt("id"));
        JSONArray sb = new JSONArray(), vr = new JSONArray();
        for (JSONObject s : r.veri().satirlar("denetim_sablonlar"))
            sb.put(o("id", s.optInt("id"), "ad", s.optString("ad"), "soru", sorular(r.veri(), -1, s.optInt("id")).size()));
        for (JSONObject s : r.veri().satirlar("denetim_vardiyalar")) vr.put(o("id", s.optInt("id"), "ad", s.optString("ad"), "simdi", false));
        return o("proje", o("ad", p.optString("ad"), "kod", p.optString("kod"), "konumlu", p.has("enlem"),
                "enlem", p.opt("enlem"), "boylam", p.opt("boylam"), "alan_yaricap", yaricap(p)),
            "ozel_soru", sorular(r.veri(), p.optInt("id"), -1).size(), "varsayilan_sablon", a.opt("varsayilan_sablon"),
            "simdiki_vardiya", null, "sablonlar", sb, "vardiyalar", vr,
            "tur", t == null ? null : o("no", t.optString("no"), "sonraki_sira", t.getJSONArray("ziyaretler").length() + 1),
            "tur_zorunlu", a.optBoolean("zorunlu"),
            "taslak", tk == null ? null : o("id", tk.optInt("id"), "no", tk.optString("no"), "baslangic", tk.optString("baslangic")),
            "konum_zorunlu", a.optBoolean("konum_zorunlu"), "alan_kural", a.optString("alan_kural"));
    }

    static JSONObject denetimBasla(Istek r) throws Exception {
        JSONObject p = r.veri().bul("projeler", r.i("proje_id")), a = ayar(r), t = acikTur(r);
        if (p == null) throw new Hata(404, "Proje bulunamadı.");
        if (a.optBoolean("zorunlu") && t == null)
            throw new Hata(409, new JSONObject().put("kod", "tur_gerekli").put("mesaj", "Denetim yalnız devriye turu sırasında başlatılabilir."));
        if (a.optBoolean("konum_zorunlu") && !AlanSaha.konumlu(r)) throw new Hata(422, "Denetim için konum gerekir.");
        int u = uzaklik(r, p);
        if (u > yaricap(p) && a.optString("alan_kural").equals("engelle"))
            throw new Hata(403, new JSONObject().put("kod", "alan_disi").put("mesaj", "Projeye " + u + " m uzaktasınız; denetim proje alanında başlatılır."));
        JSONObject eski = taslakBul(r, p.optInt("id"));
        if (eski != null && !r.s("yeni").equals("1")) return o("denetim_id", eski.optInt("id"));
        if (r.i("sablon_id") > 0 && r.veri().bul("denetim_sablonlar", r.i("sablon_id")) == null) throw new Hata(422, "Şablon bulunamadı.");
        if (sorular(r.veri(), p.optInt("id"), r.i("sablon_id")).isEmpty()) throw new Hata(422, "Bu seçimde denetim sorusu yok.");
        JSONObject d = r.veri().ekle("denetimler", o("hesap_id", ben(r), "proje_id", p.optInt("id"), "sablon_id", r.i("sablon_id"),
            "vardiya_id", r.i("vardiya_id"), "durum", "taslak", "baslangic", AlanSaha.simdi(), "bitis", "",
            "alan_disi", u > yaricap(p), "cevaplar", new JSONObject(), "yoklama", new JSONObject(), "genel_not", "", "muhatap", ""));
        d.put("no", String.format("DN-%04d", d.optInt("id")));
        if (t != null) {
            JSONArray zl = t.getJSONArray("ziyaretler");
            zl.put(o("sira", zl.length() + 1, "proje_id", p.optInt("id"), "proje_ad", p.optString("ad"), "tip", "denetim",
                "varis", AlanSaha.simdi(), "alan_disi", u > yaricap(p), "denetim_id", d.optInt("id")));
        }
        return u > yaricap(p) ? o("denetim_id", d.optInt("id"), "uyari", "Proje alanının dışındasınız.") : o("denetim_id", d.optInt("id"));
    }

    /** The answer options of a question; puan and evet_hayir ones are built from the type. */
    static JSONArray secenekler(JSONObject q) throws Exception {
        double max = q.optDouble("max", 5);
        JSONArray c = new JSONArray();
        switch (q.optString("tip")) {
            case "puan" -> { for (int i = 0; i <= 5; i++) c.put(o("deger", "" + i, "ad", "" + i, "puan", max * i / 5, "olumsuz", i <= 2)); }
            case "evet_hayir" -> {
                boolean ters = q.optBoolean("ters");
                c.put(o("deger", "evet", "ad", "Evet", "puan", ters ? 0 : max, "olumsuz", ters));
                c.put(o("deger", "hayir", "ad", "Hayır", "puan", ters ? max : 0, "olumsuz", !ters));
            }
            case "secim" -> c = q.getJSONArray("cevaplar");
            default -> {}
        }
        return c;
    }

    static JSONObject secenek(JSONObject q, String deger) throws Exception {
        JSONArray c = secenekler(q);
        for (int i = 0; i < c.length(); i++) if (c.getJSONObject(i).optString("deger").equals(deger)) return c.getJSONObject(i);
        return null;
    }

    static JSONArray fotolar(Veri v, int denetim, int soru) throws Exception {
        JSONArray l = new JSONArray();
        for (JSONObject f : v.satirlar("denetim_fotolar"))
            if (f.optInt("denetim_id") == denetim && f.optInt("soru_id") == soru) l.put(o("id", f.optInt("id"), "uuid", f.optString("uuid")));
        return l;
    }

    static JSONObject denetimForm(Istek r) throws Exception {
        JSONObject d = denetim(r, r.i("id")), p = r.veri().bul("projeler", d.optInt("proje_id")), cv = d.getJSONObject("cevaplar");
        JSONArray gruplar = new JSONArray(), personel = new JSONArray();
        for (JSONObject q : sorular(r.veri(), d.optInt("proje_id"), d.optInt("sablon_id"))) {
            boolean ozel = q.optInt("proje_id") > 0;
            String ad = ozel ? "Projeye özel" : q.optString("grup");
            JSONObject g = null;
            for (int i = 0; i < gruplar.length(); i++) if (gruplar.getJSONObject(i).optString("ad").equals(ad)) g = gruplar.getJSONObject(i);
            if (g == null) gruplar.put(g = o("ad", ad, "proje_ozel", ozel, "sorular", new JSONArray()));
            JSONObject s = new JSONObject(q.toString()).put("cevaplar", secenekler(q)).put("fotolar", fotolar(r.veri(), d.optInt("id"), q.optInt("id")));
            JSONObject c = cv.optJSONObject("" + q.optInt("id"));
            if (c != null) {
                JSONObject sc = secenek(q, c.optString("deger"));
                s.put("cevap", new JSONObject(c.toString()).put("olumsuz", sc != null && sc.optBoolean("olumsuz")));
            }
            g.getJSONArray("sorular").put(s);
        }
        JSONObject y = d.getJSONObject("yoklama");
        for (JSONObject k : r.veri().satirlar("denetim_personel"))
            if (k.optInt("proje_id") == d.optInt("proje_id")) {
                JSONObject x = y.optJSONObject("" + k.optInt("id"));
                personel.put(o("id", k.optInt("id"), "ad", k.optString("ad"), "gorev", k.optString("gorev"), "plan", k.optString("plan"),
                    "izinli", k.optBoolean("izinli"), "durum", x == null ? "" : x.optString("durum"),
                    "uygun", x == null || x.optInt("uygun", 1) == 1, "not", x == null ? "" : x.optString("not")));
            }
        JSONObject j = o("denetim", o("no", d.optString("no"), "proje_ad", p.optString("ad"), "durum", d.optString("durum"),
                "duzenle", d.optInt("hesap_id") == ben(r), "yoklama", personel.length() > 0,
                "foto_min", ayar(r).optInt("foto_min"), "genel_not", d.optString("genel_not"), "muhatap", d.optString("muhatap")),
            "gruplar", gruplar, "genel_fotolar", fotolar(r.veri(), d.optInt("id"), 0), "personel", personel);
        if (d.has("sonuc")) j.put("sonuc", sonuc(r.veri(), d));
        return j;
    }

    static JSONObject denetimFoto(Istek r) throws Exception {
        if (r.yontem.equals("GET")) {
            JSONObject f = r.veri().bul("denetim_fotolar", r.i("id"));
            if (f == null) throw new Hata(404, "Fotoğraf bulunamadı.");
            return r.ham(Base64.getDecoder().decode(f.optString("veri")), "image/jpeg");
        }
        taslak(r);
        Dosya f = r.dosyalar.get("foto");
        if (f == null || f.veri.length == 0) throw new Hata(422, "Fotoğraf gelmedi.");
        for (JSONObject x : r.veri().satirlar("denetim_fotolar")) if (x.optString("uuid").equals(r.s("uuid"))) return o("id", x.optInt("id"));
        JSONObject x = r.veri().ekle("denetim_fotolar", o("denetim_id", r.i("denetim_id"), "soru_id", r.i("soru_id"),
            "uuid", r.s("uuid"), "veri", Base64.getEncoder().encodeToString(f.veri)));
        return o("id", x.optInt("id"));
    }

    static JSONObject denetimBitir(Istek r) throws Exception {
        JSONObject d = denetim(r, r.i("denetim_id"));
        if (d.optString("durum").equals("tamamlandi")) return new JSONObject();
        taslak(r);
        JSONObject cv = d.getJSONObject("cevaplar");
        for (JSONObject q : sorular(r.veri(), d.optInt("proje_id"), d.optInt("sablon_id")))
            if (q.optBoolean("zorunlu") && cv.optJSONObject("" + q.optInt("id")) == null)
                throw new Hata(422, "Zorunlu soru cevapsız: " + q.optString("soru"));
        if (fotolar(r.veri(), d.optInt("id"), 0).length() < ayar(r).optInt("foto_min"))
            throw new Hata(422, "En az " + ayar(r).optInt("foto_min") + " genel fotoğraf gerekir.");
        d.put("durum", "tamamlandi").put("bitis", AlanSaha.simdi()).put("sonuc", true);
        return new JSONObject();
    }

    /** The score from the stored answers: options' points over the maximum, per group and in total. */
    static JSONObject sonuc(Veri v, JSONObject d) throws Exception {
        JSONObject cv = d.getJSONObject("cevaplar");
        double puan = 0, max = 0;
        int olumsuz = 0, kritik = 0;
        Map<String, double[]> gp = new java.util.LinkedHashMap<>();
        for (JSONObject q : sorular(v, d.optInt("proje_id"), d.optInt("sablon_id"))) {
            String g = q.optInt("proje_id") > 0 ? "Projeye özel" : q.optString("grup");
            double[] t = gp.computeIfAbsent(g, k -> new double[2]);
            JSONObject c = cv.optJSONObject("" + q.optInt("id"));
            JSONObject sc = c == null ? null : secenek(q, c.optString("deger"));
            if (sc == null) continue;
            double en = 0;
            JSONArray ss = secenekler(q);
            for (int i = 0; i < ss.length(); i++) en = Math.max(en, ss.getJSONObject(i).optDouble("puan", 0));
            puan += sc.optDouble("puan", 0); max += en; t[0] += sc.optDouble("puan", 0); t[1] += en;
            if (sc.optBoolean("olumsuz")) { olumsuz++; if (q.optBoolean("kritik")) kritik++; }
        }
        JSONArray gruplar = new JSONArray();
        for (Map.Entry<String, double[]> e : gp.entrySet())
            gruplar.put(o("ad", e.getKey(), "yuzde", e.getValue()[1] == 0 ? null : Math.round(e.getValue()[0] * 1000 / e.getValue()[1]) / 10.0));
        return o("durum", d.optString("durum"), "no", d.optString("no"), "bitis", d.optString("bitis"),
            "yuzde", max == 0 ? null : Math.round(puan * 1000 / max) / 10.0, "puan", puan, "max_puan", max,
            "olumsuz", olumsuz, "kritik", kritik, "acik_aksiyon", kritik, "gruplar", gruplar,
            "rapor_url", "https://panel.firma.test/denetim/" + d.optString("no"));
    }

    // ── Puantaj, izin, talep, belge ──

    static JSONObject puantajim(Istek r) throws Exception {
        modul(r, "puantajim");
        String ay = r.s("ay").isEmpty() ? LocalDate.now().toString().substring(0, 7) : r.s("ay");
        JSONArray gunler = new JSONArray();
        double saat = 0, fm = 0;
        int gun = 0, gec = 0, izinli = 0, raporlu = 0, devamsiz = 0, ht = 0;
        for (JSONObject x : benim(r, "puantaj")) {
            String tarih = LocalDate.now().minusMonths(x.optInt("ay_once")).withDayOfMonth(x.optInt("gun")).toString();
            if (!tarih.startsWith(ay)) continue;
            JSONObject g = new JSONObject(x.toString()).put("tarih", tarih);
            g.remove("ay_once");
            gunler.put(g);
            switch (x.optString("kod")) {
                case "N" -> { gun++; saat += x.optInt("sure_dk") / 60.0; fm += x.optInt("fm_dk") / 60.0; gec += x.optInt("gec_dk"); }
                case "İ" -> izinli++;
                case "R" -> raporlu++;
                case "D" -> devamsiz++;
                case "HT" -> ht++;
                default -> {}
            }
        }
        return o("ozet", o("calisilan_gun", gun, "calisma_saat", saat, "fazla_mesai_saat", fm, "gec_kalma_dk", gec,
            "izinli_gun", izinli, "raporlu_gun", raporlu, "devamsiz_gun", devamsiz, "hafta_tatili", ht), "gunler", gunler);
    }

    static JSONObject izinlerim(Istek r) throws Exception {
        modul(r, "izin");
        double kul = 0, bek = 0;
        JSONArray l = new JSONArray();
        for (JSONObject x : yeniden(benim(r, "izinler"))) {
            l.put(x);
            if (x.optString("tur").equals("yillik") && x.optString("durum").equals("onaylandi")) kul += x.optDouble("gun");
            if (x.optString("tur").equals("yillik") && x.optString("durum").equals("bekliyor")) bek += x.optDouble("gun");
        }
        JSONObject j = o("turler", r.veri().tablo("izin_turler"), "izinler", l);
        for (JSONObject h : benim(r, "izin_hak"))
            j.put("yillik", o("hak", h.optDouble("hak"), "kullanilan", kul, "bekleyen", bek, "kalan", h.optDouble("hak") - kul - bek,
                "sonraki_hak_edis", h.optString("sonraki_hak_edis")));
        return j;
    }

    static JSONObject izinTalep(Istek r) throws Exception {
        modul(r, "izin");
        JSONObject tur = null;
        for (JSONObject t : r.veri().satirlar("izin_turler")) if (t.optString("kod").equals(r.s("tur"))) tur = t;
        if (tur == null) throw new Hata(422, "İzin türü seçin.");
        LocalDate bas, bit;
        try { bas = LocalDate.parse(r.s("baslangic")); bit = LocalDate.parse(r.s("bitis")); }
        catch (Exception e) { throw new Hata(422, "Başlangıç ve bitiş tarihi gerekli."); }
        if (bit.isBefore(bas)) throw new Hata(422, "Bitiş başlangıçtan önce olamaz.");
        double gun = 0;
        for (LocalDate g = bas; !g.isAfter(bit); g = g.plusDays(1)) if (g.getDayOfWeek() != DayOfWeek.SUNDAY) gun++;
        if (r.s("yarim_gun").equals("1")) gun = 0.5;
        if (gun == 0) throw new Hata(422, "Seçilen günlerde iş günü yok.");
        if (tur.optString("kod").equals("yillik")) {
            JSONObject y = izinlerim(r).optJSONObject("yillik");
            if (y != null && gun > y.optDouble("kalan")) throw new Hata(422, "Yıllık izin bakiyeniz yetersiz (kalan " + y.optDouble("kalan") + " gün).");
        }
        Dosya f = r.dosyalar.get("dosya");
        r.veri().ekle("izinler", o("hesap_id", ben(r), "tur", tur.optString("kod"), "tur_ad", tur.optString("ad"), "gun", gun,
            "yarim_gun", r.s("yarim_gun").equals("1"), "baslangic", bas.toString(), "bitis", bit.toString(), "durum", "bekliyor",
            "durum_ad", "Onay bekliyor", "aciklama", r.s("aciklama"), "onay_notu", "", "belge", f == null ? "" : f.ad,
            "belge_boyut", f == null ? 0 : f.veri.length));
        return o("mesaj", "İzin talebiniz yöneticinize iletildi (" + gun + " gün).");
    }

    static JSONObject secenekler(Istek r) throws Exception {
        JSONObject s = new JSONObject(AlanSaha.ayar(r.veri(), "talep_secenekler").toString());
        JSONArray pr = new JSONArray();
        for (JSONObject p : r.veri().satirlar("projeler")) pr.put(o("id", p.optInt("id"), "ad", p.optString("ad")));
        return s.put("projeler", pr).put("urunler", r.veri().tablo("talep_urunler"));
    }

    static JSONObject taleplerim(Istek r) throws Exception {
        modul(r, "taleplerim");
        JSONArray l = new JSONArray();
        for (JSONObject t : yeniden(benim(r, "talepler"))) l.put(t);
        return o("talepler", l, "secenekler", secenekler(r));
    }

    static JSONObject talepAc(Istek r) throws Exception {
        modul(r, "taleplerim");
        JSONObject sc = secenekler(r);
        JSONArray k = new JSONArray(r.s("kalemler").isEmpty() ? "[]" : r.s("kalemler")), kalemler = new JSONArray();
        if (k.length() == 0) throw new Hata(422, "En az bir kalem ekleyin.");
        if (r.s("amac").isEmpty()) throw new Hata(422, "Talep amacını seçin.");
        JSONArray az = sc.optJSONArray("aciklama_zorunlu");
        for (int i = 0; az != null && i < az.length(); i++)
            if (az.optString(i).equals(r.s("amac")) && r.s("aciklama").isBlank()) throw new Hata(422, "Bu amaçta açıklama zorunlu.");
        if (sc.optBoolean("proje_zorunlu") && r.i("proje_id") == 0) throw new Hata(422, "Proje seçin.");
        for (int i = 0; i < k.length(); i++) {
            JSONObject x = k.getJSONObject(i), u = null;
            for (JSONObject y : r.veri().satirlar("talep_urunler")) if (x.optInt("stok_id") > 0 && y.optInt("id") == x.optInt("stok_id")) u = y;
            if (x.optInt("stok_id") > 0 && u == null) throw new Hata(422, "Ürün bulunamadı.");
            double mk;
            try { mk = Double.parseDouble(x.optString("miktar").replace(',', '.')); } catch (NumberFormatException e) { mk = 0; }
            if (mk <= 0) throw new Hata(422, "Miktar geçersiz.");
            kalemler.put(o("ad", u == null ? x.optString("ad") : u.optString("ad"), "miktar", mk,
                "birim", u == null ? x.optString("birim", "Adet") : u.optString("birim"), "beden", x.optString("beden"), "teslim", 0));
        }
        JSONObject p = r.veri().bul("projeler", r.i("proje_id"));
        JSONObject t = r.veri().ekle("talepler", o("hesap_id", ben(r), "tur", r.s("kim").equals("kendim") ? "zimmet" : "malzeme",
            "durum", "onay", "durum_ad", "Onay bekliyor", "renk", "#D97706", "aciliyet", r.s("aciliyet").isEmpty() ? "normal" : r.s("aciliyet"),
            "amac", r.s("amac"), "proje_ad", p == null ? "" : p.optString("ad"), "olusturma", AlanSaha.zaman(r),
            "aciklama", r.s("aciklama"), "ihtiyac_tarihi", "", "kalemler", kalemler,
            "onaylar", new JSONArray().put(o("sira", 1, "rol", "Proje sorumlusu", "kisi", "", "karar", "", "tarih", "", "not", ""))));
        t.put("no", String.format("MT-%04d", t.optInt("id")));
        return o("mesaj", "Talebiniz " + t.optString("no") + " numarasıyla açıldı.");
    }

    static JSONObject belgelerim(Istek r) throws Exception {
        modul(r, "belgelerim");
        JSONArray belgeler = new JSONArray(), dosyalar = new JSONArray();
        for (JSONObject b : benim(r, "belgeler")) {
            LocalDate bitis = LocalDate.now().plusDays(b.optInt("gun_sonra"));
            int kalan = b.optInt("gun_sonra");
            belgeler.put(o("id", b.optInt("id"), "ad", b.optString("ad"), "belge_no", b.optString("belge_no"),
                "durum", kalan < 0 ? "gecti" : kalan == 0 ? "bugun" : kalan <= 30 ? "yaklasiyor" : "gecerli",
                "kalan_gun", kalan, "bitis", bitis.toString(), "dosyalar", new JSONArray()));
        }
        for (JSONObject f : benim(r, "belge_dosyalar")) {
            f.put("belirtec", HexFormat.of().formatHex(RASTGELE.generateSeed(8))).put("son", System.currentTimeMillis() + 3600_000);
            JSONObject j = o("id", f.optInt("id"), "ad", f.optString("ad"), "tarih", f.optString("tarih"), "uzanti", f.optString("uzanti"),
                "mime", f.optString("mime"), "url", r.sunucu.adres() + "/mobil_api.php?a=belge_dosya&id=" + f.optInt("id") + "&b=" + f.optString("belirtec"));
            JSONObject b = null;
            for (int i = 0; i < belgeler.length(); i++) if (belgeler.getJSONObject(i).optInt("id") == f.optInt("belge_id")) b = belgeler.getJSONObject(i);
            (b == null ? dosyalar : b.getJSONArray("dosyalar")).put(j);
        }
        return o("belgeler", belgeler, "dosyalar", dosyalar);
    }

    /** A document file by its link (no session: the link's token, valid for an hour, is the key). */
    static JSONObject belgeDosya(Istek r) throws Exception {
        JSONObject f = r.veri().bul("belge_dosyalar", r.i("id"));
        if (f == null) throw new Hata(404, "Dosya bulunamadı.");
        if (f.optString("belirtec").isEmpty() || !f.optString("belirtec").equals(r.s("b")) || f.optLong("son") < System.currentTimeMillis())
            throw new Hata(403, "Bağlantının süresi doldu.");
        return r.ham(f.optString("icerik").getBytes(java.nio.charset.StandardCharsets.UTF_8), f.optString("mime"));
    }
}
