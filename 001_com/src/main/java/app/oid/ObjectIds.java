/*
 * Holds five ASN.1 object identifiers as interface fields, implicitly public static final, each
 * built once when ObjectIds initializes and then shared.
 */
package app.oid;

import asn1.ObjectIdentifier;

public interface ObjectIds
{
	ObjectIdentifier versionOid = new ObjectIdentifier("1.2.410.200004.1.4");
	ObjectIdentifier algorithmOid = new ObjectIdentifier("1.2.410.200004.1.7");
	ObjectIdentifier keyOid = new ObjectIdentifier("1.2.410.200004.1.15");
	ObjectIdentifier policyOid = new ObjectIdentifier("1.2.410.200004.7.1.1.1");
	ObjectIdentifier contentHintOid = new ObjectIdentifier("1.2.840.113549.1.9.16.0.24");
}
