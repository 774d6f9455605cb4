/*
 * Performs the registration request that obtains a user id: formatXML builds the query from the
 * clientId, content.lang and content.country config properties, and doPost sends it with a
 * blocking FpxWebService post that reports back to this handler through postResult. postResult
 * turns the HTTP status and XML reply into an error code in result or a parsed userId, after which
 * the caller reads getResult and may call saveUserId to put the id into the config.
 */
package com.ixdavan.mmid.MobileSDK;

import org.w3c.dom.Node;

// post handler used internally to get userId
class GNRegistrationPostHandler
  implements GNPostHandler
{
  private GNConfig config;
  /**
   * Stays -1 until postResult receives a status.
   */
  private int httpStatusCode;
  private String resultData;
  private String userId;
  private GNResult result;
  private FPXCallback callback;
  
  GNRegistrationPostHandler(GNConfig config, FPXCallback callback)
  {
    this.config = config;
    this.httpStatusCode = -1;
    this.userId = null;
    this.result = new GNResult(config);
    this.callback = callback;
  }
  
  String getResultData()
  {
    return resultData;
  }
  
  // GNPostHandler interface
  
  public String formatXML()
  {
    return GNQuery.formatRegisterQuery(config.getProperty("clientId"), 
                                            config.getProperty("content.lang"),
                                                 config.getProperty("content.country"));
  }
  
  /**
   * Blocks the calling thread until the post returns; the 60-second timer is set before the post
   * and cancelled after it.
   */
  public void doPost(String xml)
  {
    final int TIMEOUT_SECONDS = 60;
    FpxWebService webService = new FpxWebService(xml, false, config, this, callback);
    
    webService.setTimerAndWebservicesBlockingPost(TIMEOUT_SECONDS);
    webService.webservicesBlockingPost();
    webService.cancelTimer();
  }
  
  public void postResult(String resultData, int httpStatusCode, String httpErrorDescription)
  {
    this.resultData = resultData;
    this.httpStatusCode = httpStatusCode;
    
    // 408 maps to a network failure and any other non-200 code, e.g. 500, to the general WSFailure
    // (5000); only a 200 reply is parsed.
    if(this.httpStatusCode == 408)
    {
      result.setErrCode(GNResult.WSNetworkFailure);
      result.setErrMessage("webservices http status: "+this.httpStatusCode+" : "+httpErrorDescription);
    }
    else if(this.httpStatusCode != 200)
    {
      result.setErrCode(GNResult.WSFailure);
      result.setErrMessage("webservices http status: "+this.httpStatusCode+" : "+httpErrorDescription);
    }
    else
    {
      GNAssert.Assert(resultData != null, "resultData is null");
      
      Node rootNode = GNDOM.parseDOM(resultData);
      if(rootNode == null)
      {
        result.setErrCode(GNResult.WSInvalidDataFormatFailure);
        result.setErrMessage("webservices xml can't be parsed");
      }
      else parseRegisterResponses(rootNode);
    }
  }
  
  private void parseRegisterResponses(Node rootNode) 
  {
    Object [] r = GNDOM.parseResponse(rootNode);
    // parseResponse returns status, error message and queries node in that order.
    String status = (String) r[0];
    String errorMsg = (String) r[1];
    Node queriesNode = (Node) r[2];
    
    if(status.equals("ERROR"))
    {
      // Only this exact error text maps to the invalid client id code; any other error becomes
      // WSRegistrationFailure with the server text appended.
      if(errorMsg.equals("Missing or bad CLIENT information.")) {
        result.setErrCode(GNResult.WSRegistrationInvalidClientIdFailure);
        result.setErrMessage("Invalid clientId");
      } else {
        result.setErrCode(GNResult.WSRegistrationFailure);
        result.setErrMessage("webservices registration error: "+errorMsg);
      }
    }
    else // OK or NO_MATCH
    {
      // the USER child of queriesNode holds the userId
      userId = GNDOM.singleChildNodeValue(queriesNode, "USER");
      
      
      
    }
  }
  
  /**
   * Asserts a user id was parsed, so call it only after a reply with OK or NO_MATCH status.
   */
  void saveUserId()
  {
    GNAssert.Assert(userId != null, "invalid userID");
    config.setUserId(userId);
  }
  
  GNResult getResult()
  {
    return result;
  }
  
  GNConfig getConfig()
  {
    return config;
  }
}
