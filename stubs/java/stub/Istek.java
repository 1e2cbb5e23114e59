package stub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

/** A request as the handlers see it: fields of the query, form, multipart or JSON body merged into {@link #p}. */
public final class Istek {
    public String a, yontem, anahtar;
    public final Map<String, String> p = new LinkedHashMap<>();
    public final Map<String, Dosya> dosyalar = new LinkedHashMap<>();
    public final List<Dosya> tumDosyalar = new ArrayList<>();
    /** The JSON body, when the request sent one. */
    public JSONObject govde;
    /** The logged-in account (a row of table hesaplar); null for giris. */
    public JSONObject hesap;
    Sunucu sunucu;
    byte[] hamVeri;
    String hamTur;

    public String s(String k) {
        String v = p.get(k);
        return v == null ? "" : v;
    }

    public int i(String k) {
        try { return Integer.parseInt(s(k).trim()); } catch (NumberFormatException e) { return 0; }
    }

    public double d(String k) {
        try { return Double.parseDouble(s(k).trim().replace(',', '.')); } catch (NumberFormatException e) { return 0; }
    }

    public Veri veri() {
        return sunucu.veri;
    }

    /** Answers with these bytes instead of JSON (the handler then returns null). */
    public JSONObject ham(byte[] veri, String tur) {
        hamVeri = veri;
        hamTur = tur;
        return null;
    }
}
