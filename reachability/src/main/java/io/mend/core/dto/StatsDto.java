package io.mend.core.dto;

import lombok.Data;

/**
 * Statistics of a project's analysis, reported to the caller.
 */
@Data
public class StatsDto {
}
