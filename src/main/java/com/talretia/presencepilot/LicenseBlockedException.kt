/*
 * Carries a license block reason code and uses the user-facing text LicensePolicy gives that code
 * as its message.
 */
package com.talretia.presencepilot

class LicenseBlockedException(val reason: String) : IllegalStateException(LicensePolicy.message(reason))
