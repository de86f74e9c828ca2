package bn.ereader.customcontrols;

/** Where ShadowView places its shadow in the box. */
public enum ShadowAlignment {
    BOTTOM
}
