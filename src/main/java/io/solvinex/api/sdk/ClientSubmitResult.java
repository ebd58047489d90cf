package io.solvinex.api.sdk;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The server's answer for one submitted result; a blank error message means it was taken.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ClientSubmitResult {
    private Long processId;
    private Long stepId;
    private String errorMessage;
    private Integer errorCode;
}
