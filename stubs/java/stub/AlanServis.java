package stub;

import java.util.Map;

public final class AlanServis {
    private AlanServis() {}

    public static void kaydet(Map<String, Islem> m) {
    }
}
