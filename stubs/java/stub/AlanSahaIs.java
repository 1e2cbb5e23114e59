package stub;

import java.util.Map;

public final class AlanSahaIs {
    private AlanSahaIs() {}

    public static void kaydet(Map<String, Islem> m) {
    }
}
