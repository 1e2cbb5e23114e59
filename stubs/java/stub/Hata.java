package stub;

import org.json.JSONException;
import org.json.JSONObject;

/** An error reply: HTTP status {@code kod} with a JSON body that has {@code "ok": false}. */
public final class Hata extends RuntimeException {
    public final int kod;
    public final JSONObject govde;

    public Hata(int kod, String mesaj) {
        this(kod, nesne(mesaj));
    }

    public Hata(int kod, JSONObject govde) {
        super(govde.optString("mesaj"));
        this.kod = kod;
        this.govde = govde;
        try { govde.put("ok", false); } catch (JSONException e) { throw new IllegalStateException(e); }
    }

    private static JSONObject nesne(String mesaj) {
        try { return new JSONObject().put("mesaj", mesaj); } catch (JSONException e) { throw new IllegalStateException(e); }
    }
}
