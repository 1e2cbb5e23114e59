package stub;

import java.util.Map;

public final class AlanOfis {
    private AlanOfis() {}

    public static void kaydet(Map<String, Islem> m) {
    }
}
