package unnamed;

/** Eine Datei, die hochgeladen werden kann. */
public interface Source {
    String name();

    long size();
}
