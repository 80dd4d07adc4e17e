/*
 * Cucumber step definitions that keep a running int in a field: Given sets it, When adds to it and
 * the Thens assert on it.
 */
package sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.cucumber.java.AfterAll;
import io.cucumber.java.en.Given;
import io.cucumber.java.en.Then;
import io.cucumber.java.en.When;

public class ArithmeticSteps {

    private int result;

    @Given("a number {int}")
    public void aNumber(int number) {
        result = number;
    }

    @When("I add {int}")
    public void iAdd(int number) {
        result += number;
    }

    @Then("the result is {int}")
    public void theResultIs(int expected) {
        // Output goes to stdout, and also to stderr on a mismatch, before the assertion can throw.
        System.out.println("checking " + result);
        if(result != expected) System.err.println("mismatch " + result);
        assertEquals(expected, result);
    }

    @Then("the result is positive")
    public void theResultIsPositive() {
        assertTrue(result > 0);
    }

    /**
     * Runs once after every scenario has ended, so this line prints outside any scenario.
     */
    @AfterAll
    public static void afterAll() {
        System.out.println("outside any scenario");
    }
}
