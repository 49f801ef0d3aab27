/*
 * Answers whether application suites are installed and whether the current user may use given
 * products for collaboration. The install checks ask FrameworkUtil once, then cache a "true" or
 * "false" string in the static checkAppInstallMap so later calls skip the query.
 * isAuthorizedLicense first honours grant flags kept in the context's custom data. It then sorts
 * the products into web and rich client groups by MQL, tries a reserved web license, and finally
 * looks for a rich product assigned to the user directly or through an including product. A grant
 * is recorded back into the custom data.
 */
package com.calnera.vplmintegration.util;

import com.calnera.apps.domain.util.FrameworkLicenseUtil;
import com.calnera.apps.domain.util.FrameworkUtil;
import com.calnera.apps.domain.util.MqlUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;

/**
 * Utilities operations for Integration
 */
public final class VPLMxInstallationUtilities
{

  private VPLMxInstallationUtilities() {
  }
  /**
   * helper method to check ENG suite install
   * 
   * @param context
   *          user's context
   * @return boolean
   */
  public static boolean isENGInstalled(Context context) {
    
    boolean result;
    // A cached value skips the suite query; the cache key ignores the context, so the first
    // caller's answer is reused for all later contexts.
    String installed = checkAppInstallMap.get("IsENGInstalled");
    if (null != installed && (!installed.isEmpty())) {
      result =  installed.equalsIgnoreCase(String.valueOf(true));
    } else {
      String appRule = "appVersionX-BOMEngineering";
      // The feature rule is built by swapping the prefix: "appVersionX-BOMEngineering" minus
      // "appVersion" gives "X-BOMEngineering", so the second rule is
      // "featureVersionX-BOMEngineering"; either registered suite counts.
      result = (FrameworkUtil.isSuiteRegistered(context, appRule, false, null, null) || FrameworkUtil.isSuiteRegistered(context, "featureVersion"+appRule.substring("appVersion".length()), false, null, null));
      checkAppInstallMap.put("IsENGInstalled", String.valueOf(result));
    }
    return result;
  }

  public static boolean isENGSMBInstalled(Context context, boolean ignoreSecurity) {
    boolean result = false;
    return result;
  }

    public static boolean isLibraryCentralInstalled(Context context) {
      boolean result;
      String installed = checkAppInstallMap.get("IsLibCentralInstalled");
      if (null != installed && (!installed.isEmpty())) {
        result =  installed.equalsIgnoreCase(String.valueOf(true));
      } else {
        String appRule = "appVersionLibraryCentral";
        result = (FrameworkUtil.isSuiteRegistered(context, appRule, false, null, null));
        checkAppInstallMap.put("IsLibCentralInstalled", String.valueOf(result));
      }
      return result;
    }

    public static boolean isAuthorizedLicense(Context context, String[] prodList) {
      VPLMIntegTraceUtil.trace(context, ">> VPLMxInstallationUtilities.isAuthorizedLicense >>");
      VPLMIntegTraceUtil.trace(context, "technicals products to check : "+Arrays.toString(prodList));

      boolean result = false;
      
      String  sCustomDataValue = null;
      // A "true" flag set by an earlier successful check on this context returns at once without
      // any MQL.
      String  sLicenseGrantCustomData = context.getCustomData("LicensesGrantedForCollaboration");
      VPLMIntegTraceUtil.trace(context, "LicensesGrantedForCollaboration in custom data : "+sLicenseGrantCustomData);
      if(null != sLicenseGrantCustomData && sLicenseGrantCustomData.equalsIgnoreCase("true"))
      {
        VPLMIntegTraceUtil.trace(context, "<< VPLMxInstallationUtilities.isAuthorizedLicense <<");
        return true; // licenses already granted
      }
      sCustomDataValue = context.getCustomData("ON_CHANGE_CONTROL");
      VPLMIntegTraceUtil.trace(context, "Sync on change control custom data : "+sCustomDataValue);
      // When the change-control custom data reads "true" in any letter case, the license is
      // granted without checking products or recording the grant.
      if(null != sCustomDataValue && ( ( null == sCustomDataValue ) || sCustomDataValue.equalsIgnoreCase("true") ))
      {
        VPLMIntegTraceUtil.trace(context, "<< VPLMxInstallationUtilities.isAuthorizedLicense <<");
        return true; // grant the licence
      }

      try {
      ArrayList<String> alWebProdList = new ArrayList<String>();
      ArrayList<String> alRichProdList = new ArrayList<String>();
      
      for (String prod : prodList) {
        StringBuffer sbCommand = new StringBuffer();
        sbCommand.append("print product $1 select webclient dump");
        
        String args[] = new String[1];
        args[0] = prod;
        
        // Each product costs one MQL query; an answer of "TRUE" in any letter case puts it in the
        // web list, and any other answer puts it in the rich list.
        String isWebProduct = MqlUtil.mqlCommand(context, sbCommand.toString(), true, args);
        if(isWebProduct.equalsIgnoreCase("TRUE")) {
          alWebProdList.add(prod);
        }
        else {
          alRichProdList.add(prod);
        }
      }
      
      VPLMIntegTraceUtil.trace(context, "webClientProducts : "+alWebProdList);
      VPLMIntegTraceUtil.trace(context, "richClientProducts : "+alRichProdList);
      
      boolean isAssigned = false;     
      try {
        if(alWebProdList.size() > 0) {
          String[] listProd = alWebProdList.toArray(new String[alWebProdList.size()]);
          // If checkLicenseReserved throws, the catch below logs it and the rich client checks
          // still run. If it returns normally, the grant is stored and true is returned even when
          // rich products exist.
          FrameworkLicenseUtil.checkLicenseReserved(context, listProd);
          VPLMIntegTraceUtil.trace(context, "LicensesGrantedForCollaboration = true => web client licenses granted (FrameworkLicenseUtil.checkLicenseReserved)");
          context.setCustomData("LicensesGrantedForCollaboration", "true");
          return true; // license granted
        }        
      } catch  (Exception w) {
        VPLMIntegTraceUtil.trace(context, "Collaboration not granted for web license: FrameworkLicenseUtil.checkLicenseReserved : "+w.getMessage());
      }

      
      if(alRichProdList.size() > 0) {
          String userName = context.getUser();
          StringBuffer sbCommand = new StringBuffer();
          String args[] = new String[2];
          args[0] = userName;
          args[1] = ",";
          sbCommand.append("print person $1 select product dump $2 ");
          
          String assignedproducts = MqlUtil.mqlCommand(context, sbCommand.toString(), true, args);        
          // The trailing comma lets each product be matched as "name," even at the end of the
          // list: "A,B" becomes "A,B," and "B" then matches "B,".
          assignedproducts = assignedproducts.concat(",");        
          VPLMIntegTraceUtil.trace(context, "Product assigned to current user : "+assignedproducts);
          
          // check if one of the product is directly assigned to the current user
          for(String prod : alRichProdList) {
            if(assignedproducts.contains(prod.concat(","))) {
              VPLMIntegTraceUtil.trace(context, "Rich client product "+prod+" is direclty assigned to current user");
              isAssigned = true;
              context.setCustomData("LicensesGrantedForCollaboration", "true");
              break;
            }
          }

          // check if one of products is indirectly assigned to the current user
          if(!isAssigned) {
            // split drops the trailing empty entry, so "A,B," gives the two names A and B.
            String assignedproductsAll[] = assignedproducts.split(",");
            for( int i=0; i < alRichProdList.size() && ( !isAssigned ); ++i ) {
              String prod = alRichProdList.get(i);
              
              // StringBuffer.delete clamps an end index past the length, so this empties the
              // buffer before the next command is built.
              sbCommand.delete(0, sbCommand.length()+1);
              sbCommand.append("print product $1 select $2 dump $3");
              String cmdArg[] = new String[3];
              cmdArg[0] = prod;
              cmdArg[1] = "includedin";
              cmdArg[2] = ",";
              String inClude = MqlUtil.mqlCommand(context, sbCommand.toString(), true, cmdArg);
              inClude = inClude.concat(",");
              VPLMIntegTraceUtil.trace(context, prod+" includedIn product list : "+inClude);
              for(String prodAssigned : assignedproductsAll) {
                VPLMIntegTraceUtil.trace(context, "Product assigned : "+prodAssigned);
                VPLMIntegTraceUtil.trace(context, "IncludedIn product  : "+inClude);
                // For a rich product whose includedin list is "P,Q,", an assigned "Q" matches
                // "Q,", which grants the license and ends both loops.
                if(inClude.contains(prodAssigned.concat(","))) {
                  VPLMIntegTraceUtil.trace(context, prodAssigned+" is included in assigned product");
                  isAssigned = true;
                  context.setCustomData("LicensesGrantedForCollaboration", "true");
                  break;
                } // if assigned OK 
              } // for all connect product supported
            } // for product rich client
          } // if not assigned...
          
          // result stays false when there are no rich products, so a failed web check with only
          // web products ends in false.
          result = isAssigned;
      } 
      } catch(Exception e){
        // Any exception from the MQL queries or custom data calls ends the check with false; the
        // "ERROR:" prefix makes trace log it at error level.
        VPLMIntegTraceUtil.trace(context, "ERROR: VPLMxInstallationUtilities.isAuthorizedLicense: "+e.getLocalizedMessage());
        VPLMIntegTraceUtil.trace(context, "<< VPLMxInstallationUtilities.isAuthorizedLicense <<");
        return false;
      }
      
      VPLMIntegTraceUtil.trace(context, "<< VPLMxInstallationUtilities.isAuthorizedLicense <<");
      return result;
    }

  /**
   * Cache shared by both install checks, keyed "IsENGInstalled" and "IsLibCentralInstalled"; the
   * static block creates the map because the field starts null.
   */
  public static Map<String, String> checkAppInstallMap = null;
  static {
    if (null == checkAppInstallMap || checkAppInstallMap.isEmpty()) {
      checkAppInstallMap = new HashMap<String, String>();
    }
  }
}
