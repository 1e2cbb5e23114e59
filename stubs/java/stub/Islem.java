package stub;

import org.json.JSONObject;

/** One action of the stand-in server: answers the request, or throws {@link Hata}. */
public interface Islem {
    JSONObject yap(Istek r) throws Exception;
}
