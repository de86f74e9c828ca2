package bn.ereader.customcontrols;

/** Where BadgeView places its badge in the box. */
public enum BadgeAlignment {
    BOTTOM
}
