package stub;

import java.util.Map;

public final class AlanMusteri {
    private AlanMusteri() {}

    public static void kaydet(Map<String, Islem> m) {
    }
}
