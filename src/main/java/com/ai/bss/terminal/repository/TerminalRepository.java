/*
 * Spring Data JPA access to Terminal entities, mixing derived finders and counts with JPQL queries
 * and a Spring cache named "terminal" keyed by resourceId. findByResourceId reads through that
 * cache. save, delete, updateTerminal and deleteBatch each evict from it, so a later cached read
 * reflects the write. The JpaSpecificationExecutor base also allows criteria-built queries.
 */
package com.ai.bss.terminal.repository;

import com.ai.bss.terminal.model.Terminal;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.transaction.Transactional;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.cache.annotation.Caching;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface TerminalRepository extends JpaRepository<Terminal, Serializable>, JpaSpecificationExecutor<Terminal> {

    /**
     * Single-result derived query: it returns null when no row has this id and dataStatus, and
     * Spring Data throws if more than one matches.
     */
    Terminal findByResourceIdAndDataStatus(long id, String dataStatus);

    Terminal findByTerminalSNAndIotAppTypeId(String terminalSN, Long iotAppTypeId);

    Terminal findByResourceIdAndResourceSecretAndDataStatus(Long id, String resourcePsd, String dataStatus);

    List<Terminal> findByTerminalSNAndDataStatus(String terminalSN, String dataStatus);

    List<Terminal> findByPositionId(Long id);

    List<Terminal> findBySpecIdAndDataStatus(Long specId, String dataStatus);

    List<Terminal> findByIotAppTypeId(Long id);

    Terminal findByResourceIdAndSpecId(Long id, Long specId);

    Terminal findByResourceIdAndCustomerId(Long id, Long customerId);

    List<Terminal> findBySpecIdAndCustomerIdAndResourceName(Long specId, Long customerId, String resourceName);

    /**
     * Same match as the method above, but it leaves out the row whose resourceId is given.
     */
    List<Terminal> findBySpecIdAndCustomerIdAndResourceNameAndResourceIdNot(Long specId, Long customerId, String resourceName, Long resourceId);

    List<Terminal> findBySpecIdAndTerminalSN(Long specId, String terminalSN);

    List<Terminal> findBySpecIdAndTerminalSNAndResourceIdNot(Long specId, String terminalSN, Long resourceId);

    List<Terminal> findBySpecIdAndResourceState(Long specId, Long resourceState);

    int countBySpecId(Long specId);

    int countByResourceId(Long id);

    int countBySpecIdAndResourceState(Long specId, Long resourceState);

    int countBySpecIdAndCreateDateAfter(Long specId, Date createDate);

    Terminal findByImei(String imei);

    /**
     * Results are cached in "terminal" by resourceId. Save, delete and updateTerminal evict that
     * key and deleteBatch clears the cache, so writes go through them to keep reads current.
     */
    @Cacheable(cacheNames = "terminal", key = "#p0")
    public Terminal findByResourceId(Long resourceId);

    /**
     * The evicted key is read from the passed entity's resourceId.
     */
    @CacheEvict(value = "terminal", key = "#p0.resourceId")
    public <S extends Terminal> S save(S terminal);

    /**
     * Evicts from two caches: the "terminal" entry under the terminal's resourceId and the
     * "resourceSpec" entry under its specId.
     */
    @Caching(evict = {
            @CacheEvict(value = "terminal", key = "#p0.resourceId"),
            @CacheEvict(value = "resourceSpec", key = "#p0.specId")
    })
    public void delete(Terminal terminal);


    List<Terminal> findByImeiAndResourceIdIsNot(String imei, Long id);

    /**
     * The ViaSQL counts are JPQL over the Terminal entity, not native SQL, and they count the
     * non-null resourceId values that match the filters.
     */
    @Query("SELECT COUNT(resourceId) FROM Terminal WHERE specId = ?1 AND resourceState= ?2")
    public int countBySpecIdAndResourceStateViaSQL(Long specId, Long state);

    @Query("SELECT COUNT(resourceId) FROM Terminal WHERE resourceState= ?1")
    public int countByResourceStateViaSQL(Long state);

    /**
     * createDate is compared with LIKE and a wildcard on both sides, so the string argument
     * matches any fragment of the stored value's text form.
     */
    @Query("SELECT COUNT(resourceId) FROM Terminal WHERE specId = ?1 AND createDate like %?2%")
    public int countBySpecIdAndCreateDateViaSQL(Long specId, String createDate);

    @Query("SELECT COUNT(resourceId) FROM Terminal WHERE specId = ?1 ")
    public int countBySpecIdViaSQL(Long specId);


    /**
     * Only terminals with no TerminalRelation row under the same resourceId are deleted. For ids
     * [1, 2, 3] where a relation row has resourceId 2, only 1 and 3 are removed. The whole
     * "terminal" cache is cleared because a single cache key cannot cover the list.
     */
    @Modifying
    @Transactional
    @CacheEvict(value = "terminal", allEntries = true)
    @Query("delete from Terminal where resourceId in (?1) and resourceId not in (select resourceId from TerminalRelation where resourceId in (?1))")
    void deleteBatch(List<Long> resourceIdList);

    /**
     * Writes only the seven listed columns, taking each value through SpEL from the bound terminal
     * parameter. It returns the number of updated rows, which is 0 when no row has that
     * resourceId. The write bypasses save, so this method evicts the cache entry itself.
     */
    @Modifying
    @Transactional
    @CacheEvict(value = "terminal", key = "#p0.resourceId")
    @Query("UPDATE Terminal " +
            "set resourceName= :#{#terminal.resourceName}, " +
            "terminalSN= :#{#terminal.terminalSN}, " +
            "specId=:#{#terminal.specId} ," +
            "positionId=:#{#terminal.positionId}  ," +
            "remarks=:#{#terminal.remarks} ," +
            "ip=:#{#terminal.ip} ," +
            "port=:#{#terminal.port} " +
            "where resourceId = :#{#terminal.resourceId}")
    int updateTerminal(@Param("terminal") Terminal terminal);


    /**
     * Loads just the name column. It returns null when no terminal has the id, and it does not go
     * through the "terminal" cache.
     */
    @Query("SELECT resourceName FROM Terminal WHERE resourceId = ?1")
    String findResourceNameById(long resourceId);

}
