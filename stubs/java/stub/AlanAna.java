package stub;

import java.util.Map;

public final class AlanAna {
    private AlanAna() {}

    public static void kaydet(Map<String, Islem> m) {
    }
}
