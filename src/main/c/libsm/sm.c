int sm_placeholder;
