package com.ai.bss.terminal;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.EnableCaching;

/**
 * Starts the terminal data layer. Caching is switched on for the @Cacheable and @CacheEvict
 * annotations of TerminalRepository.
 */
@SpringBootApplication
@EnableCaching
public class TerminalApplication {

    public static void main(String[] args) {
        SpringApplication.run(TerminalApplication.class, args);
    }

}
