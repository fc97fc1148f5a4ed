/*
 * Reports checkout, purchase and receipt-validation events to the AppsFlyer SDK entirely through
 * reflection, so this code builds without that library and acts only when it is present at
 * runtime. Each method looks up AppsFlyerLib, gets its singleton through the static getInstance,
 * reads event names and parameter keys from the library's own constant fields, then invokes the
 * tracking method. Any failure, including the library being absent, ends in the catch block and is
 * logged under the "appsflyer" tag; nothing is thrown to the caller.
 */
package com.bradero.ghsdk;

import android.content.Context;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

class AppsFlyer
{
   /**
    * Sends the initiated-checkout event with a single parameter: the content ID key mapped to
    * productIdentifier.
    */
   public static void	trackInitiatedCheckout (String productIdentifier)
   {
	   try
	   {
		   // Class.forName throws ClassNotFoundException when AppsFlyer is not bundled, so a build
		   // without the library goes straight to the catch block and only logs.
		   Class lib = Class.forName("com.appsflyer.AppsFlyerLib");
		   Class eventTypeClass = Class.forName("com.appsflyer.AFInAppEventType");
		   Class paramNameClass = Class.forName("com.appsflyer.AFInAppEventParameterName");
		   
		   if (lib == null || eventTypeClass == null || paramNameClass == null)
			   return;
		   
		   // getInstance is static, so it is invoked with a null receiver.
		   Object instance = lib.getMethod("getInstance").invoke(null);
		   Field initiatedCheckoutField = eventTypeClass.getField("INITIATED_CHECKOUT");
		   Field productIdField = paramNameClass.getField("CONTENT_ID");
		   // The lookup needs the exact declared signature (Context, String, Map); any mismatch
		   // throws NoSuchMethodException and the event is only logged.
		   Method method = lib.getMethod("trackEvent", Context.class, String.class, Map.class);
		   
		   if (method == null || initiatedCheckoutField == null || productIdField == null)
			   return;
 
		   final Map<String, Object> param = new HashMap<String, Object>();
		   // The key is read from the static CONTENT_ID field with get(null) rather than written
		   // as a literal, so it follows whatever value the library defines.
		   param.put((String)productIdField.get(null), productIdentifier);
		   
		   // Events are reported against the activity registered by BradeRoSdk.sdkInitialize;
		   // before that call there is no activity to pass.
		   method.invoke(instance, Util.getMainActivity(), initiatedCheckoutField.get(null), param);
	   }
	   catch (Exception e)
	   {
		   Logger.exception(_tag, e);
	   }
   }
   
   /**
    * Same flow as trackInitiatedCheckout, but the map carries four parameters: content ID,
    * revenue, currency and content type.
    */
   public static void	trackPurchase (String productIdentifier, double price, String currency, String contentType)
   {
	   try
	   {
		   Class lib = Class.forName("com.appsflyer.AppsFlyerLib");
		   Class eventTypeClass = Class.forName("com.appsflyer.AFInAppEventType");
		   Class paramNameClass = Class.forName("com.appsflyer.AFInAppEventParameterName");
		   
		   if (lib == null || eventTypeClass == null || paramNameClass == null)
			   return;
		   
		   Object instance = lib.getMethod("getInstance").invoke(null);
		   Field purchaseField = eventTypeClass.getField("PURCHASE");
		   Field productIdField = paramNameClass.getField("CONTENT_ID");
		   Field revenueField = paramNameClass.getField("REVENUE");
		   Field contentTypeField = paramNameClass.getField("CONTENT_TYPE");
		   Field currencyField = paramNameClass.getField("CURRENCY");
		   Method method = lib.getMethod("trackEvent", Context.class, String.class, Map.class);
		   
		   if (method == null || purchaseField == null || productIdField == null || revenueField == null ||
			   contentTypeField == null || currencyField == null)
			   return;
 
		   final Map<String, Object> param = new HashMap<String, Object>();
		   param.put((String)productIdField.get(null), productIdentifier);
		   // price is autoboxed to a Double, so revenue goes into the map as a number rather than
		   // text.
		   param.put((String)revenueField.get(null), price);
		   param.put((String)currencyField.get(null), currency);
		   param.put((String)contentTypeField.get(null), contentType);
		   
		   method.invoke(instance, Util.getMainActivity(), purchaseField.get(null), param);
	   }
	   catch (Exception e)
	   {
		   Logger.exception(_tag, e);
	   }
   }

   /**
    * Unlike the two tracking methods, this takes its Context from the caller instead of
    * Util.getMainActivity, and price arrives as a String.
    */
   public static void validateAndTrackInAppPurchase (Context context, String publicKey, String signature,
		                                             String purchaseData, String price, String currency)
   {
	   try
	   {
		   Class lib = Class.forName("com.appsflyer.AppsFlyerLib");
		   
		   if (lib == null)
			   return;
		   
		   Object instance = lib.getMethod("getInstance").invoke(null);
		   // The lookup must match the exact parameter types, including Map for the last
		   // argument, or getMethod throws NoSuchMethodException.
		   Method method = lib.getMethod("validateAndTrackInAppPurchase", Context.class, String.class, String.class,
				                         String.class, String.class, String.class, Map.class);
		   
		   // The final null fills the Map parameter, so no extra event parameters are attached.
		   method.invoke(instance, context, publicKey, signature, purchaseData, price, currency, null);
	   }
	   catch (Exception e)
	   {
		   Logger.exception(_tag, e);
	   }
   }

   private static final String _tag = "appsflyer";
}
