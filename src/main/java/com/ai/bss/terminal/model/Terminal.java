/*
 * A JPA entity for one terminal row, with Lombok generating accessors, equals and hashCode; the
 * database assigns resourceId on save, and the other fields are plain columns that the
 * repositories filter and count by.
 */
package com.ai.bss.terminal.model;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import lombok.Data;

@Data
@Entity
public class Terminal {

    @Id
    @GeneratedValue
    private Long resourceId;

    private String resourceName;

    private String resourceSecret;

    private String terminalSN;

    private String imei;

    private String remarks;

    private String ip;

    private Integer port;

    private Long specId;

    private Long customerId;

    private Long positionId;

    private Long iotAppTypeId;

    private Long resourceState;

    private String dataStatus;

    private Date createDate;

}
