package otr.message;

import javax.crypto.interfaces.DHPublicKey;

public class DhKeyMessage extends OtrMessage {

    public DHPublicKey gy;

    public DhKeyMessage(int protocolVersion, DHPublicKey gy) {
        // The type is fixed at 10 for this message.
        super(10, protocolVersion);
        this.gy = gy;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        DhKeyMessage other = (DhKeyMessage) obj;
        if (gy == null) {
            if (other.gy != null) {
                return false;
            }
        } else {
            // Keys compare by their public value Y, not by object identity.
            if (gy.getY().compareTo(other.gy.getY()) != 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((gy == null) ? 0 : gy.hashCode());
        return result;
    }

}
