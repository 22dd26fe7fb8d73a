/*
 * Integration tests that run the three terminal repositories against a real Spring context and
 * database, checking derived finders, counts, native-SQL counts, the partial update, batch deletes
 * and how the cache behind findByResourceId is filled and evicted. Each test builds rows through
 * the saved and relation helpers, calls one repository method, and asserts on the result or on a
 * follow-up read. Cache tests first read a terminal to fill the cache, then delete the row behind
 * it in bulk, so a non-null read proves the cache answered and a null read proves an eviction.
 */
package com.ai.bss.terminal.repository;

import com.ai.bss.terminal.model.Terminal;
import com.ai.bss.terminal.model.TerminalRelation;
import com.ai.bss.terminal.model.TerminalRules;

import java.time.Year;
import java.util.Date;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cache.CacheManager;
import org.springframework.dao.IncorrectResultSizeDataAccessException;
import org.springframework.transaction.support.TransactionTemplate;

import static org.junit.jupiter.api.Assertions.*;

@SpringBootTest
class TerminalRepositoriesTest {

    @Autowired
    private TerminalRepository terminals;

    @Autowired
    private TerminalRelationRepository relations;

    @Autowired
    private TerminalRulesRepository rules;

    @Autowired
    private CacheManager caches;

    @Autowired
    private TransactionTemplate transaction;

    @AfterEach
    void clear() {
        // The three tables are emptied after every test because the context and database are
        // shared, so counts and single-result finders in the next test see only its own rows.
        terminals.deleteAllInBatch();
        relations.deleteAllInBatch();
        rules.deleteAllInBatch();
    }

    /** Saves a terminal whose name is also its serial number, IMEI and secret, and whose other ids are specId. */
    private Terminal saved(long specId, String name) {
        Terminal terminal = new Terminal();
        terminal.setSpecId(specId);
        // Every id column gets the same number, so for example saved(7, ...) matches
        // countBySpecIdAndResourceState(7L, 7L).
        terminal.setCustomerId(specId);
        terminal.setPositionId(specId);
        terminal.setIotAppTypeId(specId);
        terminal.setResourceState(specId);
        terminal.setResourceName(name);
        terminal.setTerminalSN(name);
        terminal.setImei(name);
        terminal.setResourceSecret(name);
        terminal.setDataStatus("1");
        terminal.setCreateDate(new Date());
        return terminals.save(terminal);
    }

    private TerminalRelation relation(long resourceId, long relResourceId) {
        TerminalRelation relation = new TerminalRelation();
        relation.setResourceId(resourceId);
        relation.setRelResourceId(relResourceId);
        return relations.save(relation);
    }

    @Test
    void savesAndReadsBackById() {
        assertEquals("a", terminals.findByResourceId(saved(1, "a").getResourceId()).getResourceName());
    }

    @Test
    void readsByIdWithASecondCondition() {
        Long id = saved(1, "a").getResourceId();
        assertNotNull(terminals.findByResourceIdAndDataStatus(id, "1"));
        assertNotNull(terminals.findByResourceIdAndSpecId(id, 1L));
        // The customerId is 1, so asking for 2 gets null rather than an exception.
        assertNull(terminals.findByResourceIdAndCustomerId(id, 2L));
        assertEquals("a", terminals.findResourceNameById(id));
    }

    @Test
    void checksTheSecret() {
        Long id = saved(1, "a").getResourceId();
        assertNotNull(terminals.findByResourceIdAndResourceSecretAndDataStatus(id, "a", "1"));
        // A wrong secret gives null, the same as a missing terminal.
        assertNull(terminals.findByResourceIdAndResourceSecretAndDataStatus(id, "b", "1"));
    }

    @Test
    void findsBySerialNumberOrImei() {
        saved(1, "a");
        assertNotNull(terminals.findByTerminalSNAndIotAppTypeId("a", 1L));
        assertEquals(1, terminals.findByTerminalSNAndDataStatus("a", "1").size());
        assertNotNull(terminals.findByImei("a"));
    }

    @Test
    void singleResultFinderThrowsOnTwoMatches() {
        saved(1, "a");
        saved(2, "a");
        // Two rows now share imei "a", so a finder that returns one Terminal cannot choose and
        // Spring raises IncorrectResultSizeDataAccessException.
        assertThrows(IncorrectResultSizeDataAccessException.class, () -> terminals.findByImei("a"));
    }

    @Test
    void nameSerialNumberAndImeiAreFreeBesideTheTerminalEdited() {
        Long id = saved(1, "a").getResourceId();
        assertEquals(1, terminals.findBySpecIdAndCustomerIdAndResourceName(1L, 1L, "a").size());
        assertTrue(terminals.findBySpecIdAndCustomerIdAndResourceNameAndResourceIdNot(1L, 1L, "a", id).isEmpty());
        assertEquals(1, terminals.findBySpecIdAndTerminalSN(1L, "a").size());
        assertTrue(terminals.findBySpecIdAndTerminalSNAndResourceIdNot(1L, "a", id).isEmpty());
        assertTrue(terminals.findByImeiAndResourceIdIsNot("a", id).isEmpty());
        assertEquals(1, terminals.findByImeiAndResourceIdIsNot("a", -1L).size());
    }

    @Test
    void listsByPositionSpecAppTypeStateAndSpecification() {
        saved(1, "a");
        saved(2, "b");
        assertEquals(1, terminals.findByPositionId(1L).size());
        assertEquals(1, terminals.findBySpecIdAndDataStatus(1L, "1").size());
        assertEquals(1, terminals.findByIotAppTypeId(2L).size());
        assertEquals(1, terminals.findBySpecIdAndResourceState(2L, 2L).size());
        // The Specification builds a where specId = 2 clause and matches only terminal "b".
        assertEquals(1, terminals.findAll((root, query, builder) -> builder.equal(root.get("specId"), 2L)).size());
    }

    @Test
    void counts() {
        Long id = saved(7, "a").getResourceId();
        saved(7, "b");
        saved(8, "c");
        // The saved rows were stamped with new Date(), so their creation year is the current year;
        // the previous year must count zero.
        int year = Year.now().getValue();
        assertEquals(2, terminals.countBySpecId(7L));
        assertEquals(1, terminals.countByResourceId(id));
        assertEquals(2, terminals.countBySpecIdAndResourceState(7L, 7L));
        // new Date(0) is the epoch, so both spec 7 rows were created after it.
        assertEquals(2, terminals.countBySpecIdAndCreateDateAfter(7L, new Date(0)));
        assertEquals(2, terminals.countBySpecIdViaSQL(7L));
        // The spec 7 rows have state 7, so state 8 matches none of them; only the spec 8 row has
        // state 8.
        assertEquals(0, terminals.countBySpecIdAndResourceStateViaSQL(7L, 8L));
        assertEquals(1, terminals.countByResourceStateViaSQL(8L));
        assertEquals(2, terminals.countBySpecIdAndCreateDateViaSQL(7L, String.valueOf(year)));
        assertEquals(0, terminals.countBySpecIdAndCreateDateViaSQL(7L, String.valueOf(year - 1)));
    }

    @Test
    void updateWritesOnlyItsSevenColumnsAndCountsRows() {
        Terminal terminal = saved(1, "a");
        terminal.setResourceName("b");
        terminal.setImei("b");
        // The update returns the number of rows it changed, which is 1 for an existing id.
        assertEquals(1, terminals.updateTerminal(terminal));
        Terminal read = terminals.findById(terminal.getResourceId()).orElseThrow();
        assertEquals("b", read.getResourceName());
        // The new imei was not written, so the stored value is still "a".
        assertEquals("a", read.getImei());
        terminal.setResourceId(-1L);
        // No row has id -1, so the update changes zero rows.
        assertEquals(0, terminals.updateTerminal(terminal));
    }

    @Test
    void deleteEvictsTheTerminalAndItsSpec() {
        Terminal terminal = saved(1, "a");
        terminals.findByResourceId(terminal.getResourceId());
        // The key 1 is this terminal's specId, and the delete is expected to evict that
        // resourceSpec entry too.
        caches.getCache("resourceSpec").put(1L, "spec");
        terminals.delete(terminal);
        assertNull(terminals.findByResourceId(terminal.getResourceId()));
        assertNull(caches.getCache("resourceSpec").get(1L));
    }

    /** deleteAllInBatch removes the row behind the cache. */
    @Test
    void findByResourceIdServesTheCacheUntilSaveOrUpdateEvicts() {
        // Each pass repeats the scenario with one of the two methods; as a Consumer, the update's
        // row count is ignored.
        List<Consumer<Terminal>> evicting = List.of(terminals::save, terminals::updateTerminal);
        for (Consumer<Terminal> evict : evicting) {
            Terminal terminal = saved(1, "a");
            Long id = terminal.getResourceId();
            terminals.findByResourceId(id);
            // The bulk delete removes the row without touching the cache, so the next read can
            // only come from the cache.
            terminals.deleteAllInBatch();
            assertNotNull(terminals.findByResourceId(id));
            evict.accept(terminal);
            // After the eviction the read goes to the table, where the row is gone.
            assertNull(terminals.findByResourceId(id));
        }
    }

    @Test
    void deleteBatchKeepsTerminalsThatARelationHoldsAndEvicts() {
        Long held = saved(1, "a").getResourceId();
        Long free = saved(1, "b").getResourceId();
        // held is the resourceId of a relation pointing at free, so deleteBatch is expected to
        // keep held and delete free.
        relation(held, free);
        // free is cached before the batch, so its null read afterwards shows deleteBatch also
        // evicted it.
        terminals.findByResourceId(free);
        terminals.deleteBatch(List.of(held, free));
        assertTrue(terminals.existsById(held));
        assertNull(terminals.findByResourceId(free));
    }

    @Test
    void recordsAndLooksUpRelations() {
        Long id = relation(1, 2).getTerminalRelId();
        relation(1, 3);
        assertEquals(2, relations.findByResourceId(1L).size());
        assertEquals(1, relations.findByRelResourceId(3L).size());
        assertEquals(2L, relations.findByTerminalRelId(id).getRelResourceId());
        assertEquals(1, relations.findTerminalRelationByTerminalRelIdIn(new Long[] {id}).size());
        assertEquals(2, relations.countByResourceId(1L));
    }

    @Test
    void removesRelations() {
        relation(1, 2);
        relation(2, 3);
        relation(4, 5);
        // The relation whose resourceId is 2 is still there after this call.
        relations.deleteBatch(List.of(2L));
        assertEquals(1, relations.countByResourceId(2L));
        // Derived delete queries need an open transaction, which the TransactionTemplate supplies
        // here because the test method runs without one.
        transaction.executeWithoutResult(status -> relations.deleteByResourceId(2L));
        transaction.executeWithoutResult(status -> relations.deleteByResourceIdIn(List.of(4L)));
        // Zero rows left means deleteBatch removed relation (1, 2), and the two later deletes
        // removed (2, 3) and (4, 5).
        assertEquals(0, relations.count());
    }

    @Test
    void looksUpRules() {
        TerminalRules rule = new TerminalRules();
        rule.setResourceId(5L);
        Long id = rules.save(rule).getTerminalRuleId();
        assertEquals(5L, rules.findTerminalRulesByTerminalRuleId(id).getResourceId());
        assertEquals(1, rules.findTerminalRulesByResourceId(5L).size());
    }

}
