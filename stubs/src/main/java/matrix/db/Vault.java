// Stand-in for the host PLM platform API: a vault, by name.
package matrix.db;

public class Vault {
    private final String name;

    public Vault(String name) { this.name = name; }

    @Override
    public String toString() { return name; }
}
