/*
 * Holds the tables in memory, merged from the sorted .json files of the seed folder, with each
 * table's rows appended in file order. Every public method is synchronized, and ekle gives a row
 * the id one above the table's highest.
 */
package stub;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The stand-in's state: tables of JSON rows, loaded from every stubs/veri/*.json and kept in memory. */
public final class Veri {
    private final Path klasor;
    private JSONObject db;

    public Veri(Path klasor) {
        this.klasor = klasor;
        sifirla();
    }

    /** Drops every change and loads the seed files again. */
    public synchronized void sifirla() {
        JSONObject yeni = new JSONObject();
        try (Stream<Path> s = Files.list(klasor)) {
            for (Path f : s.filter(x -> x.toString().endsWith(".json")).sorted().toList()) {
                JSONObject o = new JSONObject(Files.readString(f, StandardCharsets.UTF_8));
                for (String t : o.keySet()) {
                    JSONArray hedef = yeni.optJSONArray(t);
                    if (hedef == null) yeni.put(t, hedef = new JSONArray());
                    JSONArray satir = o.getJSONArray(t);
                    for (int i = 0; i < satir.length(); i++) hedef.put(satir.get(i));
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("seed: " + klasor, e);
        }
        db = yeni;
    }

    public synchronized JSONArray tablo(String ad) {
        JSONArray t = db.optJSONArray(ad);
        if (t == null) yaz(db, ad, t = new JSONArray());
        return t;
    }

    public synchronized List<JSONObject> satirlar(String ad) {
        JSONArray t = tablo(ad);
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < t.length(); i++) l.add(t.optJSONObject(i));
        return l;
    }

    public synchronized JSONObject bul(String tablo, int id) {
        for (JSONObject x : satirlar(tablo)) if (x.optInt("id") == id) return x;
        return null;
    }

    /** Adds the row with the table's next id and returns it. */
    public synchronized JSONObject ekle(String tablo, JSONObject satir) {
        int id = 0;
        for (JSONObject x : satirlar(tablo)) id = Math.max(id, x.optInt("id"));
        yaz(satir, "id", id + 1);
        tablo(tablo).put(satir);
        return satir;
    }

    private static void yaz(JSONObject o, String k, Object v) {
        try { o.put(k, v); } catch (JSONException e) { throw new IllegalStateException(e); }
    }
}
