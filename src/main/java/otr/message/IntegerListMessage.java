package otr.message;

import java.util.List;

public class IntegerListMessage extends TypedOtrMessage {

    public List<Integer> values;

    public IntegerListMessage(List<Integer> values) {
        // The public constructor fixes the type at 256, and subclasses pass their own type.
        this(256, values);
    }

    protected IntegerListMessage(int type, List<Integer> values) {
        super(type);
        this.values = values;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        IntegerListMessage other = (IntegerListMessage) obj;
        if (values == null) {
            if (other.values != null)
                return false;
        } else if (!values.equals(other.values))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((values == null) ? 0 : values.hashCode());
        return result;
    }

}
