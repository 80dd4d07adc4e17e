@arithmetic
Feature: Arithmetic
  Sums that the sample suite checks.

  @smoke @fast
  Scenario: Adding two numbers
    Given a number 2
    When I add 3
    Then the result is 5

  Scenario: Adding the wrong number
    Given a number 2
    When I add 2
    Then the result is 5
    And the result is positive

  Scenario Outline: Adding numbers from a table
    Given a number <first>
    When I add <second>
    Then the result is <sum>

    Examples:
      | first | second | sum |
      | 1     | 1      | 2   |
      | 3     | 4      | 7   |
