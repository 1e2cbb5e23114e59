package stub;

import java.util.Map;

public final class AlanSatis {
    private AlanSatis() {}

    public static void kaydet(Map<String, Islem> m) {
    }
}
