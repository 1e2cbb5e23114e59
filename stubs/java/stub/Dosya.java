package stub;

/** A file part of a multipart request. */
public final class Dosya {
    public final String ad, tur;
    public final byte[] veri;

    public Dosya(String ad, String tur, byte[] veri) {
        this.ad = ad;
        this.tur = tur;
        this.veri = veri;
    }
}
