package com.ai.bss.terminal.model;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import lombok.Data;

/**
 * Relates the terminal resourceId to the terminal relResourceId.
 */
@Data
@Entity
public class TerminalRelation {

    @Id
    @GeneratedValue
    private Long terminalRelId;

    private Long resourceId;

    private Long relResourceId;

}
