package com.lorvoro.cloudcall;

/**
 * Classifies low level cloud errors in a uniform way.
 */
public abstract class CloudClassifiableError extends ClassifiableError {

	public abstract String getCloudErrorCodeOrNull();

	/**
	 * Codes parsed from strings or passed as ints are checked against this one table.
	 */
	private static final int[] POSSIBLY_RECOVERABLE_TRANSPORT_PROBLEM_CODES = new int[] {
			-1,
			-101,
			-110,	-111,	-112,	-113,	-114,	-115,	-116,	-117,	-118,	-119,	-120,	-122,
			-130,	-131,	-132,
			-201,	-202,	-203,	-204,	-205,
	};

	@Override
	public Classification classify() {
		// Null, non-numeric or unlisted codes all give UNRECOVERABLE; SERVER_BUSY is never
		// returned here.
		return classifyByString(getCloudErrorCodeOrNull());
	}

	// The original error code, or an empty string if there is none.
	@Override
	public String getUserCode() {
		String s = getCloudErrorCodeOrNull();
		return (s == null) ? "" : s;
	}

	public static Classification classifyByString(String cloudErrorCodeOrNull) {
		if(lookForStringAsInt(cloudErrorCodeOrNull, POSSIBLY_RECOVERABLE_TRANSPORT_PROBLEM_CODES)) {
			return Classification.POSSIBLY_RECOVERABLE_TRANSPORT_PROBLEM;
		}
		// Other Classifications not yet supported
		return Classification.UNRECOVERABLE;
	}

	public static Classification classifyByInteger(int iCode) {
		for(int iZombie : POSSIBLY_RECOVERABLE_TRANSPORT_PROBLEM_CODES) {
			if(iZombie == iCode) {
				return Classification.POSSIBLY_RECOVERABLE_TRANSPORT_PROBLEM;
			}
		}
		return Classification.UNRECOVERABLE;
	}

	private static boolean lookForStringAsInt(String errorCode, int[] legalCodes) {
		// String may be non-numeric like "NA"
		try {
			if(errorCode != null) {
				// Accepts a leading minus, so "-110" matches; parse failures are swallowed and
				// count as no match.
				int iCode = Integer.parseInt(errorCode);
				for(int iZombie : legalCodes) {
					if(iZombie == iCode) {
						return true;
					}
				}
			}
		} catch(NumberFormatException e) {
		}

		return false;
	}
}
