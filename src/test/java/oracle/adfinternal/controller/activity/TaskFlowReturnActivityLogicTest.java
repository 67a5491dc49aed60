package oracle.adfinternal.controller.activity;

import java.util.Map;

import oracle.adfinternal.controller.test.Browser;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Returns from the sample application's bounded task flows, which resolve the transaction
 * their task flow began.
 */
public class TaskFlowReturnActivityLogicTest
{
  @Test
  public void returnCommitsOrRollsBackTheTransactionItsTaskFlowBegan()
  {
    // Entering orders opens a transaction. finish commits it and cancel rolls it back.
    Browser browser = new Browser().get("/faces/home").click("order", Map.of("customerName", "Carol"));
    assertEquals("true", browser.getText("transactionOpen"));
    assertEquals("commit", browser.click("finish").getText("transaction"));
    browser.click("home").click("order");
    assertEquals("true", browser.getText("transactionOpen"));
    assertEquals("rollback", browser.click("cancel").getText("transaction"));

    // requires-transaction begins one when none is open
    browser = new Browser().get(TaskFlowCallActivityLogicTest.ITEM + "&quantity=2");
    // item runs with no transaction open, so it begins its own.
    assertEquals("true", browser.getText("transactionOpen"));
    assertEquals("commit", browser.click("save").getText("transaction"));
  }
}
