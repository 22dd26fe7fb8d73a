/*
 * Spring Data JPA access to TerminalRelation rows, each linking a resourceId to a relResourceId.
 * The derived finders, counts and deletes work on resourceId. deleteBatch runs its own delete in a
 * transaction and matches on relResourceId instead.
 */
package com.ai.bss.terminal.repository;

import com.ai.bss.terminal.model.TerminalRelation;

import java.util.List;

import javax.transaction.Transactional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface TerminalRelationRepository
        extends JpaRepository<TerminalRelation, Long> {

    void deleteByResourceId(Long id);

    void deleteByResourceIdIn(Iterable<Long> id);

    List<TerminalRelation> findByResourceId(Long id);

    List<TerminalRelation> findByRelResourceId(Long relId);

    TerminalRelation findByTerminalRelId(Long terminalRelId);

    List<TerminalRelation> findTerminalRelationByTerminalRelIdIn(
            Long[] terminalRelIds);

    long countByResourceId(Long id);

    /**
     * Matches relResourceId, not resourceId, so it removes every relation row that points at one
     * of the listed resources.
     */
    @Modifying
    @Transactional
    @Query("delete from TerminalRelation where relResourceId in (?1) ")
    void deleteBatch(List<Long> resourceIdList);

}
