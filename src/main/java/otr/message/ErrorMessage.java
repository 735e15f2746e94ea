package otr.message;

public class ErrorMessage extends TypedOtrMessage {

    public String text;

    public ErrorMessage(int protocolVersion, String text) {
        // 255: the error message type.
        super(255, protocolVersion);
        this.text = text;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        ErrorMessage other = (ErrorMessage) obj;
        // A null text equals only another null text and adds 0 to the hash.
        if (text == null) {
            if (other.text != null)
                return false;
        } else if (!text.equals(other.text))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((text == null) ? 0 : text.hashCode());
        return result;
    }

}
