/*
 * Spring Data JPA access to TerminalRules entities, looked up either by terminalRuleId or by the
 * resourceId of a terminal.
 */
package com.ai.bss.terminal.repository;

import com.ai.bss.terminal.model.TerminalRules;

import java.io.Serializable;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface TerminalRulesRepository extends JpaRepository<TerminalRules, Serializable> {

    TerminalRules findTerminalRulesByTerminalRuleId(Long terminalRuleId);

    List<TerminalRules> findTerminalRulesByResourceId(Long terminalId);

}
