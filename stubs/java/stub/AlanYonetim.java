package stub;

import java.util.Map;

public final class AlanYonetim {
    private AlanYonetim() {}

    public static void kaydet(Map<String, Islem> m) {
    }
}
