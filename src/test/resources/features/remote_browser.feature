Feature: Remote browser
  A session on the hub that a later scenario uses again.

  Scenario: Opening a remote session
    Given a remote browser session is open

  Scenario: Using the remote session again
    When the remote browser session runs a script
