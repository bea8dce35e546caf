// Placeholder for a later platform's type that Robolectric 4.13's shadows name; the API 21 platform lacks it.
package android.telephony;

public class VisualVoicemailSmsFilterSettings {}
