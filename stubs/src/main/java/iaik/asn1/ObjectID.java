// Stand-in for IAIK-JCE's iaik.asn1.ObjectID: an ASN.1 object identifier in dotted form.
package iaik.asn1;

public class ObjectID {

    public static final ObjectID commonName = new ObjectID("2.5.4.3");

    private final String id;

    public ObjectID(String id) {
        this.id = id;
    }

    public String getID() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ObjectID && id.equals(((ObjectID) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
