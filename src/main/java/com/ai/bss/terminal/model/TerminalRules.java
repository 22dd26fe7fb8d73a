package com.ai.bss.terminal.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import lombok.Data;

/**
 * A rule attached to the terminal resourceId.
 */
@Data
@Entity
public class TerminalRules {

    @Id
    @GeneratedValue
    private Long terminalRuleId;

    private Long resourceId;

}
