/** Tag names for XmlElement.tagId; -1, the id of a new element, has no table entry. */
public final class XmlTags {

    static final String[] NAMES = {};

    public static String getTagName(int tagId) {
        if (tagId >= 0 && tagId < NAMES.length) {
            return NAMES[tagId];
        }
        return "tag" + tagId;
    }
}
