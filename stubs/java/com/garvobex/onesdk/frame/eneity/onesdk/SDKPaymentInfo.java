// Stand-in for the platform SDK's payment request, filled by Gson from the game's JSON. The
// billing stand-in reads nothing from it.
package com.garvobex.onesdk.frame.eneity.onesdk;

public class SDKPaymentInfo {
}
