package stub;

import java.util.Map;

public final class AlanSaha {
    private AlanSaha() {}

    public static void kaydet(Map<String, Islem> m) {
    }
}
