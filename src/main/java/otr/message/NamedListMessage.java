package otr.message;

import java.util.List;

public class NamedListMessage extends IntegerListMessage {

    public String label;

    public NamedListMessage(List<Integer> values, String label) {
        // Type 258 keeps it apart from a plain integer list, which uses 256.
        super(258, values);
        this.label = label;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        NamedListMessage other = (NamedListMessage) obj;
        // label is checked on top of the list comparison done in IntegerListMessage.
        if (label == null) {
            if (other.label != null)
                return false;
        } else if (!label.equals(other.label))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((label == null) ? 0 : label.hashCode());
        return result;
    }

}
